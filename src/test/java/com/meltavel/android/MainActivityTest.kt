/*
 * Runs the launcher activity under Robolectric through the first-start install of the bundled
 * pack, failure on low storage, reinstall, and saving to and loading from document pickers. Each
 * step's outcome is read with dialogText(), which idles the main looper until a dialog shows and
 * then dismisses it. A test must take each result dialog before its next click. Without
 * freeStorage() the shadow reports 0 MB free, so the automatic install fails. Tests that need an
 * installed pack call freeStorage() first.
 */
package com.meltavel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The directory the installer writes game.pck and manifest.json into, under filesDir.
     */
    private val gameDir get() = File(app.filesDir, ".lfg_game")
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** The README's start command: the app's first start, printing what the screen shows. */
    @Test
    fun firstStartInstallsBundledPack() {
        // Storage is freed before the activity exists, so the install that starts with it passes
        // its free-space check.
        freeStorage()
        // Only onCreate runs here, so the test can see the progress bar already visible before the
        // install finishes.
        val start = launcher().create()
        val main = start.get()
        val bar = main.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(View.VISIBLE, bar.visibility)
        start.start().resume().visible()
        val dialog = dialogText()
        println("$dialog\n---\n${main.text(R.id.tvStatus)}\n${main.text(R.id.tvWarning)}")
        // The bundled pack's hash is not in the tested list, so even a successful install carries
        // the hash warning.
        assertTrue(dialog, dialog.startsWith("Impor Berhasil / Import Complete\n") && "Godot 4.6.3" in dialog)
        assertTrue(dialog, "PCK hash is not in the tested list" in dialog)
        val asset = app.assets.open(BundledPck.NAME).readBytes()
        // Lower-case hex of the asset's SHA-256; the status line shows only its first 12
        // characters followed by "...".
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(asset).joinToString("") { "%02x".format(it) }
        assertEquals("Siap dimainkan / Ready to play\nGodot: 4.6.3 | Ukuran/Size: 0 MB | SHA-256: ${sha.take(12)}...",
            main.text(R.id.tvStatus))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvWarning).visibility)
        assertTrue(main.findViewById<Button>(R.id.btnPlay).isEnabled)
        // Once the install completes, the bar switches from indeterminate to a full 100.
        assertFalse(bar.isIndeterminate)
        assertEquals(100, bar.progress)
        assertTrue(File(gameDir, "game.pck").readBytes().contentEquals(asset))
        assertTrue(File(gameDir, "manifest.json").exists())
        // The staging directory used during the install is removed afterwards.
        assertFalse(File(app.filesDir, ".lfg_staging").exists())
    }

    @Test
    fun tooLittleStorageFailsTheInstall() {
        // Storage is not freed here, so the shadow reports 0 MB free and the first-start install
        // fails.
        val main = startApp()
        val dialog = dialogText()
        assertTrue(dialog, dialog.startsWith("Impor Gagal / Import Failed\n") && "Insufficient storage (0 MB free" in dialog)
        assertEquals(app.getString(R.string.status_not_installed), main.text(R.id.tvStatus))
        // With nothing installed, Play stays disabled.
        assertFalse(main.findViewById<Button>(R.id.btnPlay).isEnabled)
    }

    @Test
    fun reinstallButtonReplacesGamePck() {
        freeStorage()
        val main = startApp()
        dialogText()
        val pck = File(gameDir, "game.pck")
        // Overwriting the installed pack lets the reinstall be seen restoring the asset's exact
        // bytes.
        pck.writeText("changed")
        assertEquals("Install / reinstall bundled game", main.text(R.id.btnImportZip))
        main.click(R.id.btnImportZip)
        assertTrue(dialogText().startsWith("Impor Berhasil"))
        assertTrue(pck.readBytes().contentEquals(app.assets.open(BundledPck.NAME).readBytes()))
    }

    @Test
    fun exportSavesWritesZipToPickedDocument() {
        // Storage is not freed, so the first-start install fails; its dialog is taken next. No
        // game.pck exists until one is written below.
        val main = startApp()
        dialogText()
        val out = ByteArrayOutputStream()
        val dest = Uri.parse("content://test/backup.zip")
        // Whatever the app writes to dest lands in out, which is read back as a ZIP at the end.
        shadowOf(app.contentResolver).registerOutputStream(dest, out)
        // Clicks export, checks the create-document picker and its suggested name, and answers it
        // with dest. Returns the result dialog's text.
        fun export(): String {
            main.click(R.id.btnExportSave)
            val picker = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
            assertEquals("lacey_saves_backup.zip", picker.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(dest))
            return dialogText()
        }
        assertTrue(export().endsWith("No save data found to export."))

        File(app.filesDir, "slots/one.sav").apply { parentFile!!.mkdirs() }.writeText("1")
        File(app.filesDir, "settings.cfg").writeText("s")
        File(gameDir, "game.pck").apply { parentFile!!.mkdirs() }.writeText("pck")
        // Three files exist, but only two are exported: the game pack under .lfg_game is not
        // counted as save data.
        assertTrue(export().endsWith("Exported 2 save file(s)."))
        val names = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toSet()
        }
        assertEquals(setOf("slots/one.sav", "settings.cfg"), names)
    }

    @Test
    fun importSavesUnpacksPickedZip() {
        val main = startApp()
        dialogText()
        main.click(R.id.btnImportSave)
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // One entry at the ZIP root and one in a subfolder; both are expected to be restored at
        // the same relative paths under filesDir.
        val src = contentUri("saves.zip", zipOf("a.sav" to "A".toByteArray(), "slots/b.sav" to "B".toByteArray()))
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(src))
        assertTrue(dialogText().endsWith("Imported 2 save file(s)."))
        assertEquals("A", File(app.filesDir, "a.sav").readText())
        assertEquals("B", File(app.filesDir, "slots/b.sav").readText())
    }
}
