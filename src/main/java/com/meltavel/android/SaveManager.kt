/*
 * Copies every file under the app's files directory into one ZIP behind a content Uri, and writes
 * such a ZIP back into that directory, both on the IO dispatcher. Export stores each file under
 * its path relative to the root with forward slashes, and import rebuilds those paths under the
 * root, overwriting existing files. Both skip names beginning with the temp marker, return how
 * many files they wrote, and throw ImportException when the stream cannot be opened or nothing
 * qualifies.
 */
package com.meltavel.android

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ekspor/impor semua data save di filesDir sebagai satu file ZIP.
 */
object SaveManager {

    /** Awalan berkas/direktori yang tidak ikut diekspor maupun diimpor. */
    private const val TEMP_MARKER = ".lfg_"

    /**
     * Tulis semua save ke [destUri]. Mengembalikan jumlah berkas.
     */
    suspend fun exportSaves(context: Context, destUri: Uri): Int =
        withContext(Dispatchers.IO) {
            val root = context.filesDir
            // onEnter prunes any marked subdirectory with all its contents but always enters the
            // root itself, and the filter then drops marked files at any depth.
            val files = root.walkTopDown()
                .onEnter { dir -> dir == root || !dir.name.startsWith(TEMP_MARKER) }
                .filter { it.isFile && !it.name.startsWith(TEMP_MARKER) }
                .toList()
            // This check comes before the destination is opened, so an empty export never opens an
            // output stream for the Uri.
            if (files.isEmpty()) {
                throw ImportException(
                    "Belum ada data save untuk diekspor.\nNo save data found to export.")
            }
            val out = context.contentResolver.openOutputStream(destUri)
                ?: throw ImportException(
                    "Gagal membuka tujuan ekspor.\nFailed to open export destination.")
            var count = 0
            out.use { stream ->
                ZipOutputStream(BufferedOutputStream(stream)).use { zip ->
                    val rootPath = root.canonicalPath + File.separator
                    for (file in files) {
                        // Appending the separator to the root path strips the leading slash too,
                        // e.g. /data/files/slot1/a.sav becomes "slot1/a.sav".
                        val entryName =
                            file.canonicalPath.removePrefix(rootPath).replace('\\', '/')
                        zip.putNextEntry(ZipEntry(entryName))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                        count++
                    }
                }
            }
            count
        }

    /**
     * Impor ZIP ke direktori filesDir: path diverifikasi tetap di dalam root
     * (zip-slip guard). Berkas yang ada ditimpa.
     */
    suspend fun importSaves(context: Context, srcUri: Uri): Int =
        withContext(Dispatchers.IO) {
            val root = context.filesDir
            val rootPath = root.canonicalPath + File.separator
            val stream = context.contentResolver.openInputStream(srcUri)
                ?: throw ImportException(
                    "Gagal membuka file save ZIP.\nFailed to open save ZIP file.")
            var count = 0
            stream.use { inStream ->
                ZipInputStream(BufferedInputStream(inStream)).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Directory entries are skipped because parent folders are created from
                        // each file's own path below, and only a marker at the very start of the
                        // entry name is checked.
                        if (!entry.isDirectory &&
                            !entry.name.startsWith("__MACOSX/") &&
                            !entry.name.startsWith(TEMP_MARKER)) {
                            val dest = File(root, entry.name)
                            // Canonicalising resolves "..": with root /data/files, an entry "../x"
                            // becomes /data/x, which lacks the "/data/files/" prefix and aborts
                            // the whole import.
                            if (!dest.canonicalPath.startsWith(rootPath)) {
                                throw ImportException(
                                    "File save ZIP tidak aman (zip-slip): ${entry.name}\n" +
                                        "Unsafe save ZIP entry (zip-slip): ${entry.name}")
                            }
                            dest.parentFile?.mkdirs()
                            // Copying from the ZipInputStream reads only the current entry's
                            // bytes.
                            dest.outputStream().use { out -> zip.copyTo(out) }
                            count++
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            }
            // An archive whose entries were all skipped also counts as empty.
            if (count == 0) {
                throw ImportException(
                    "File save ZIP kosong.\nSave ZIP file is empty.")
            }
            count
        }
}
