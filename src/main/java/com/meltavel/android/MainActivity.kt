/*
 * Drives the launcher screen: it installs a game package into app storage through PckImporter,
 * shows what is installed, starts GameActivity with that package's path, and backs up or restores
 * save files through SaveManager and system file pickers. Each long task runs in lifecycleScope
 * between setBusy(true) and setBusy(false) in a finally block. Every button handler checks the
 * isBusy flag that setBusy sets, so tasks do not overlap. Install state is never cached: each
 * check calls PckImporter.getInstalledInfo again. On creation the staging area is cleaned, then
 * the bundled package is imported automatically if nothing is installed yet.
 */
package com.meltavel.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.meltavel.android.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * True while an import or save transfer runs. It is set only by setBusy and read by the click
     * handlers, onResume and startBundledPck to refuse a second task.
     */
    private var isBusy = false

    // ── Activity result launchers ─────────────────────────────────────────

    private val pickZipLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { startImport(it) }
    }

    /**
     * Export save files via Storage Access Framework CreateDocument.
     */
    private val exportSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        uri?.let { destUri ->
            lifecycleScope.launch {
                // The picker gives a null uri on cancel, so nothing runs then. Otherwise
                // SaveManager's returned count is reported, and any exception becomes a failure
                // dialog showing its message.
                setBusy(true, "Mengekspor save... / Exporting saves...")
                try {
                    val count = SaveManager.exportSaves(this@MainActivity, destUri)
                    showInfo(
                        "Ekspor Berhasil / Export Successful",
                        "Berhasil mengekspor $count file save.\nExported $count save file(s)."
                    )
                } catch (e: Exception) {
                    showInfo(
                        "Ekspor Gagal / Export Failed",
                        e.message ?: "Error"
                    )
                } finally {
                    setBusy(false)
                }
            }
        }
    }

    /**
     * Import save files via SAF OpenDocument — user picks a ZIP of save files.
     */
    private val importSaveLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { srcUri ->
            lifecycleScope.launch {
                setBusy(true, "Mengimpor save... / Importing saves...")
                try {
                    // Mirrors the export flow. The finally block clears busy state whether the
                    // import succeeds or throws.
                    val count = SaveManager.importSaves(this@MainActivity, srcUri)
                    showInfo(
                        "Impor Save Berhasil / Save Import Successful",
                        "Berhasil mengimpor $count file save.\nImported $count save file(s)."
                    )
                } catch (e: Exception) {
                    showInfo(
                        "Impor Save Gagal / Save Import Failed",
                        e.message ?: "Error"
                    )
                } finally {
                    setBusy(false)
                }
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs before setupBundledPck can start a new import.
        PckImporter.cleanupStaging(this)

        binding.btnImportZip.setOnClickListener {
            startBundledPck()
        }

        binding.btnPlay.setOnClickListener {
            if (!isBusy) launchGame()
        }

        binding.btnExportSave.setOnClickListener {
            if (!isBusy) {
                // This is only the suggested name; the user can change it in the system dialog.
                exportSaveLauncher.launch("lacey_saves_backup.zip")
            }
        }

        binding.btnImportSave.setOnClickListener {
            if (!isBusy) {
                importSaveLauncher.launch(arrayOf("application/zip", "*/*"))
            }
        }

        // Status is drawn first, so the screen shows the current install before setupBundledPck
        // may start an automatic import.
        refreshStatus()
        setupBundledPck()
    }

    override fun onResume() {
        super.onResume()
        // Skipped while busy because refreshStatus enables Play whenever a package is installed,
        // which would undo the disabled state setBusy applied.
        if (!isBusy) refreshStatus()
    }

    // ── UI helpers ────────────────────────────────────────────────────────

    private fun refreshStatus() {
        val info = PckImporter.getInstalledInfo(this)
        if (info == null) {
            binding.tvStatus.text = getString(R.string.status_not_installed)
            binding.tvWarning.visibility = View.GONE
            binding.btnPlay.isEnabled = false
        } else {
            // Integer division into MiB. For example, 5,000,000 bytes shows as 4 MB, and anything
            // under 1,048,576 bytes shows as 0.
            val mb = info.sizeBytes / (1024 * 1024)
            // Only the first 12 characters of the digest are shown.
            val shortHash = info.sha256.take(12)
            binding.tvStatus.text =
                "Siap dimainkan / Ready to play\n" +
                "Godot: ${info.godotVersion} | " +
                "Ukuran/Size: ${mb} MB | SHA-256: ${shortHash}..."

            if (info.warningMessage != null) {
                binding.tvWarning.text = info.warningMessage
                binding.tvWarning.visibility = View.VISIBLE
            } else {
                binding.tvWarning.visibility = View.GONE
            }
            binding.btnPlay.isEnabled = true
        }
    }

    private fun startImport(uri: Uri) {
        lifecycleScope.launch {
            setBusy(true, "Preparing bundled PCK...")
            // The bar stays indeterminate until a callback reports a positive size hint.
            binding.progressBar.isIndeterminate = true

            try {
                val result = PckImporter.importFromZip(this@MainActivity, uri) { progress ->
                    runOnUiThread {
                        if (progress.totalBytesHint > 0) {
                            binding.progressBar.isIndeterminate = false
                            // Multiplies before dividing to keep integer precision. For example,
                            // 52,428,800 of 104,857,600 bytes gives 50; coerceIn caps the value at
                            // 100 if the processed count passes the hint.
                            val pct = (progress.bytesProcessed * 100 / progress.totalBytesHint)
                                .toInt().coerceIn(0, 100)
                            binding.progressBar.progress = pct
                        }
                        binding.tvProgress.text = progress.statusText
                    }
                }

                refreshStatus()

                val msg = buildString {
                    append("Impor selesai (${result.sizeBytes / (1024 * 1024)} MB, Godot ${result.godotVersion}).\n")
                    append("Import complete.")
                    if (result.warningMessage != null) {
                        append("\n\nPeringatan / Warning:\n")
                        append(result.warningMessage)
                    }
                }
                showInfo("Impor Berhasil / Import Complete", msg)

            } catch (e: Exception) {
                showInfo("Impor Gagal / Import Failed", e.message ?: "Unknown error")
            } finally {
                setBusy(false)
                // Runs after setBusy(false), so status and the Play button match storage even when
                // the import failed.
                refreshStatus()
            }
        }
    }

    private fun launchGame() {
        // Install info is read again rather than trusting the button state, and nothing happens if
        // no package is installed.
        val info = PckImporter.getInstalledInfo(this) ?: return
        val intent = Intent(this, GameActivity::class.java).apply {
            putExtra(GameActivity.EXTRA_PCK_PATH, info.pckPath)
        }
        startActivity(intent)
    }

    private fun setBusy(busy: Boolean, text: String = "") {
        isBusy = busy
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.tvProgress.visibility  = if (busy) View.VISIBLE else View.GONE
        binding.tvProgress.text        = text
        binding.btnImportZip.isEnabled = !busy
        binding.btnExportSave.isEnabled = !busy
        binding.btnImportSave.isEnabled = !busy
        // When idle, Play still stays disabled if nothing is installed.
        binding.btnPlay.isEnabled      = !busy && PckImporter.getInstalledInfo(this) != null
    }

    private fun showInfo(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    // ── Bundled game setup ───────────────────────────────────────────────

    private fun setupBundledPck() {
        binding.btnImportZip.text = "Install / reinstall bundled game"
        // An automatic install happens only on a launch with no package present; otherwise the
        // button offers a reinstall.
        if (PckImporter.getInstalledInfo(this) == null) {
            startBundledPck()
        }
    }

    private fun startBundledPck() {
        if (!isBusy) {
            // BundledPck.SOURCE is parsed as a Uri and follows the same importFromZip path as a
            // picked file.
            startImport(Uri.parse(BundledPck.SOURCE))
        }
    }
}
