/*
 * Imports a game archive, either picked by the user or bundled, into app-private storage.
 * importFromZip streams the archive's entries into a staging directory and keeps the first .pck;
 * failing that, it keeps the first .exe and cuts an embedded PCK out of it. It then checks the
 * header, hashes and patches the file, and moves it into the game directory with a JSON manifest.
 * getInstalledInfo later reads that manifest back, first migrating any install left in the legacy
 * no-backup location. Staging is wiped before and after each import and on any failure, and both
 * paths build warnings through buildVersionWarning.
 */
package com.meltavel.android

import android.content.Context
import android.net.Uri
import android.os.StatFs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PckImporter {

    private const val EXPECTED_GODOT_VERSION = "4.6.3"
    /**
     * Free space required before extraction starts, measured on filesDir's volume; the error text
     * reports it as 1,100 MB.
     */
    private const val MIN_REQUIRED_FREE_BYTES = 1_100_000_000L

    /**
     * Shared prefix for the game and staging folder names under filesDir.
     */
    const val PRIVATE_PREFIX = ".lfg_"

    /**
     * Keys are lowercase SHA-256 hex digests in the format computeSha256 produces; this object
     * only tests key membership and never reads the label.
     */
    internal val KNOWN_HASHES: Map<String, String> = mapOf(
        "e67d781b65f9bfb5c6ad6f1cfd4fd41e131e6e76257fc39592979de67bf4590f" to "Steam 4.6.3.stable (audited)"
    )

    /**
     * Holds the installed game.pck and manifest.json; importFromZip creates it on demand.
     */
    fun getGameDir(context: Context): File = File(context.filesDir, "${PRIVATE_PREFIX}game")
    fun getStagingDir(context: Context): File = File(context.filesDir, "${PRIVATE_PREFIX}staging")

    /**
     * Moves an install from the old `noBackupFilesDir/game` location into the current game
     * dir, but only when no game.pck exists there yet, then removes the old staging folder.
     */
    private fun migrateLegacyInstall(context: Context) {
        val legacy = File(context.noBackupFilesDir, "game")
        val newGame = getGameDir(context)
        // Migration is skipped when the new location already has a game.pck, so an existing
        // install is not replaced and the legacy folder stays where it is.
        if (legacy.isDirectory && !File(newGame, "game.pck").exists()) {
            newGame.parentFile?.mkdirs()
            // A single directory rename is tried first; if it returns false, each top-level entry
            // is moved on its own, with copy-then-delete as the last resort.
            if (!legacy.renameTo(newGame)) {
                newGame.mkdirs()
                legacy.listFiles()?.forEach { f ->
                    val to = File(newGame, f.name)
                    if (!f.renameTo(to)) {
                        f.copyTo(to, overwrite = true)
                        f.delete()
                    }
                }
                // File.delete on a directory succeeds only once it is empty.
                legacy.delete()
            }
        }
        // The old staging folder is removed on every call, whether or not migration ran.
        val oldStaging = File(context.noBackupFilesDir, "game_staging")
        oldStaging.deleteRecursively()
    }

    /**
     * Returns null when either file is missing or the manifest can't be parsed; hash and version
     * come from the manifest, while the size is read from the pck itself.
     */
    fun getInstalledInfo(context: Context): InstalledGameInfo? {
        // Runs first so that an install still in the legacy location is moved and found.
        migrateLegacyInstall(context)
        val dir = getGameDir(context)
        val pck = File(dir, "game.pck")
        val manifest = File(dir, "manifest.json")
        if (!pck.exists() || !manifest.exists()) return null

        return try {
            val json = JSONObject(manifest.readText())
            // Missing keys fall back to defaults instead of failing; the "unknown" version then
            // differs from the expected one and adds a warning.
            val sha = json.optString("sha256", "")
            val godotVer = json.optString("godotVersion", "unknown")
            val isKnown = KNOWN_HASHES.containsKey(sha)
            val warning = buildVersionWarning(godotVer, isKnown)
            InstalledGameInfo(
                pckPath = pck.absolutePath,
                sha256 = sha,
                godotVersion = godotVer,
                sizeBytes = pck.length(),
                isKnownHash = isKnown,
                warningMessage = warning,
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Does nothing when staging is absent.
     */
    fun cleanupStaging(context: Context) {
        val staging = getStagingDir(context)
        if (staging.exists()) staging.deleteRecursively()
    }

    /**
     * The whole body runs on the IO dispatcher, so onProgress is invoked on an IO thread rather
     * than the caller's.
     */
    suspend fun importFromZip(
        context: Context,
        zipUri: Uri,
        onProgress: (ImportProgress) -> Unit,
    ): InstalledGameInfo = withContext(Dispatchers.IO) {
        val staging = getStagingDir(context)
        val gameDir = getGameDir(context)
        // Staging is wiped before mkdirs, so a false result means the folder couldn't be created,
        // not that it already existed.
        cleanupStaging(context)
        if (!staging.mkdirs()) {
            throw ImportException(
                "Gagal membuat folder sementara.\nFailed to create staging directory."
            )
        }

        try {
            // Space is checked before any byte is written.
            val free = StatFs(context.filesDir.absolutePath).availableBytes
            if (free < MIN_REQUIRED_FREE_BYTES) {
                // Whole mebibytes, rounded down: 734,003,200 free bytes reports 700 MB.
                val freeMb = free / (1024 * 1024)
                throw ImportException(
                    "Ruang penyimpanan tidak cukup (${freeMb} MB tersisa, butuh minimal 1.100 MB).\n" +
                    "Insufficient storage (${freeMb} MB free, at least 1,100 MB required)."
                )
            }

            // Stream zip entries directly from the URI.
            var extractedPck: File? = null
            // Holds an extracted .exe only while no .pck has been seen; a later .pck discards it.
            var fallbackExe: File? = null
            // Counts only bytes written from extracted entries, so skipped entries don't advance
            // progress.
            var totalRead = 0L

            // May be -1, which is passed through to ImportProgress as the total.
            val zipSize = queryZipSize(context, zipUri)

            // BundledPck opens either the bundled asset or the picked URI.
            BundledPck.open(context, zipUri)?.use { rawInput ->
                val zipInput = BundledPck.archive(BufferedInputStream(rawInput, 65536), zipUri)
                zipInput.use { zis ->
                    var entry = zis.nextEntry
                    val buf = ByteArray(65536)

                    while (entry != null) {
                        // Cancellation is checked before each entry and again for every chunk
                        // copied below.
                        coroutineContext.ensureActive()

                        val entryName = entry.name
                        // Skip directories and macOS metadata
                        if (!entry.isDirectory && !entryName.startsWith("__MACOSX/")) {
                            // Zip-slip guard: the entry's real (canonical) target must lie
                            // inside the staging directory. A crafted name like
                            // "../../files/game.pck" would otherwise escape it.
                            val outFile = File(staging, entryName)
                            // The trailing separator stops a sibling folder whose name merely
                            // starts with the staging name, such as ".lfg_staging2/x", from
                            // passing the prefix test.
                            val stagingPrefix = staging.canonicalPath + File.separator
                            if (!outFile.canonicalPath.startsWith(stagingPrefix)) {
                                throw ImportException(
                                    "ZIP tidak aman (terdeteksi path traversal / zip-slip): $entryName\n" +
                                    "Unsafe ZIP entry (zip-slip detected): $entryName"
                                )
                            }

                            // Only extract .pck and .exe files
                            val ext = entryName.lowercase().let {
                                // Matching is case-insensitive, so "GAME.PCK" counts as a .pck.
                                when {
                                    it.endsWith(".pck") -> ".pck"
                                    it.endsWith(".exe") -> ".exe"
                                    else -> null
                                }
                            }

                            // Only the first .pck is kept, and an .exe only if it is the first
                            // .exe and no .pck came before it; every other entry is left unread
                            // for closeEntry to skip.
                            val dest = when {
                                ext == ".pck" && extractedPck == null ->
                                    File(staging, "candidate.pck")
                                ext == ".exe" && extractedPck == null && fallbackExe == null ->
                                    File(staging, "candidate.exe")
                                else -> null
                            }

                            if (dest != null) {
                                // Reported once before copying starts, so an entry smaller than 2
                                // MiB still shows up.
                                onProgress(ImportProgress(
                                    totalRead, zipSize, entryName,
                                    "Mengekstrak / Extracting: ${File(entryName).name}"
                                ))

                                // Output goes to the fixed candidate name, not to a path built
                                // from entryName.
                                FileOutputStream(dest).use { fos ->
                                    var n = zis.read(buf)
                                    while (n != -1) {
                                        coroutineContext.ensureActive()
                                        fos.write(buf, 0, n)
                                        totalRead += n

                                        // True only for the chunk that crosses a 2 MiB boundary:
                                        // with n = 65,536, totals of 2,097,152 and 2,162,688 leave
                                        // remainders 0 and 65,536, so only the first fires.
                                        if (totalRead % (2 * 1024 * 1024) < n) {
                                            val available = StatFs(context.filesDir.absolutePath).availableBytes
                                            // Extraction aborts once free space falls below
                                            // 100,000,000 bytes.
                                            if (available < 100_000_000L) {
                                                throw ImportException(
                                                    "Ruang penyimpanan habis saat ekstraksi.\n" +
                                                    "Ran out of storage space during extraction."
                                                )
                                            }
                                            onProgress(ImportProgress(
                                                totalRead, zipSize, entryName,
                                                "Mengekstrak / Extracting: ${File(entryName).name}"
                                            ))
                                        }
                                        n = zis.read(buf)
                                    }
                                }

                                // A .pck supersedes any .exe extracted earlier, whose staged file
                                // is deleted.
                                if (dest.name == "candidate.pck") {
                                    extractedPck = dest
                                    fallbackExe?.delete()
                                    fallbackExe = null
                                } else {
                                    fallbackExe = dest
                                }
                            }
                        }

                        // Skips whatever remains of the entry so nextEntry starts at the following
                        // one.
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } ?: throw ImportException(
                    "Tidak dapat membuka file ZIP yang dipilih.\n" +
                    "Cannot open selected ZIP file."
                )

            // Resolve the final game.pck (standalone .pck, or fall back to an embedded PCK in the .exe)
            val gamePck = File(staging, "game.pck")
            // Copied into vals because the vars were changed inside a lambda and can't be
            // smart-cast.
            val chosenPck = extractedPck
            val chosenExe = fallbackExe
            if (chosenPck != null) {
                // A null header means the file isn't a valid PCK, and the import stops.
                val header = PckParser.parseHeader(chosenPck)
                    ?: throw ImportException("File .pck tidak valid (bukan header GDPC).\nInvalid .pck file (missing GDPC header).")
                if (header.isEncrypted) {
                    throw ImportException(
                        "PCK terenkripsi tidak didukung. Impor dihentikan.\n" +
                        "Encrypted PCK is not supported. Import aborted."
                    )
                }
                // Renamed within staging, falling back to copy and delete.
                if (!chosenPck.renameTo(gamePck)) chosenPck.copyTo(gamePck, overwrite = true).also { chosenPck.delete() }
            } else if (chosenExe != null) {
                onProgress(ImportProgress(totalRead, zipSize, chosenExe.name, "Memeriksa PCK di dalam .exe / Checking embedded PCK..."))
                // A null offset means neither a standalone nor an embedded PCK exists, so the
                // import fails.
                val offset = PckParser.findEmbeddedPckOffset(chosenExe)
                    ?: throw ImportException(
                        "Tidak ditemukan PCK (.pck maupun tertanam di .exe) dalam ZIP.\n" +
                        "No Godot PCK (standalone or embedded in .exe) found in ZIP."
                    )
                val header = PckParser.parseHeader(chosenExe, offset)
                    ?: throw ImportException("Header PCK tertanam tidak valid.\nInvalid embedded PCK header.")
                if (header.isEncrypted) {
                    throw ImportException(
                        "PCK terenkripsi tidak didukung. Impor dihentikan.\n" +
                        "Encrypted PCK is not supported. Import aborted."
                    )
                }
                // The slice runs from the offset to 12 bytes before the end: a 50,000,000-byte
                // .exe with offset 40,000,000 yields 9,999,988 bytes.
                val pckSize = chosenExe.length() - 12 - offset
                extractSlice(chosenExe, offset, pckSize, gamePck)
                // Only the sliced game.pck is needed from here on.
                chosenExe.delete()
            } else {
                throw ImportException(
                    "Tidak ditemukan file .pck atau .exe di dalam ZIP.\n" +
                    "No .pck or .exe file found inside the ZIP."
                )
            }

            // Parse PCK header for version info
            val pckHeader = PckParser.parseHeader(gamePck)
                ?: throw ImportException("Gagal memverifikasi game.pck.\nFailed to verify game.pck.")

            // Compute SHA-256 on the real bytes as-is - never a modified copy
            onProgress(ImportProgress(totalRead, zipSize, "game.pck", "Menghitung hash SHA-256 / Computing SHA-256..."))
            // Taken before texture patching, so the manifest stores the digest of the extracted
            // bytes, not of the patched file that ends up installed.
            val sha256 = computeSha256(gamePck)
            val isKnownHash = KNOWN_HASHES.containsKey(sha256)

            // Version warning (informational only - does not block the import)
            val versionWarning = buildVersionWarning(pckHeader.godotVersionString, isKnownHash)

            // Patch S3TC textures in the staged pck in place, after the hash has been computed.
            PckTexturePatcher.patchS3tcTexturesInPlace(gamePck) { stage ->
                onProgress(ImportProgress(totalRead, zipSize, "game.pck", stage))
            }

            // Move staging/game.pck into the game dir, keeping the previous pck as
            // game.pck.bak until the new one is in place.
            gameDir.mkdirs()
            // The installed file that getInstalledInfo reports.
            val target = File(gameDir, "game.pck")
            val backup = File(gameDir, "game.pck.bak")
            val hadBackup = target.exists()
            if (hadBackup) {
                backup.delete()
                target.renameTo(backup)
            }
            // If rename fails, the file is copied and the staging original is left for
            // cleanupStaging below.
            if (!gamePck.renameTo(target)) {
                gamePck.copyTo(target, overwrite = true)
            }

            // Removed as soon as target holds the new file, so a finished import leaves no .bak
            // behind.
            backup.delete()
            // Records the pre-patch hash and the post-patch size; getInstalledInfo reads the hash
            // and version back from this file.
            val manifest = JSONObject().apply {
                put("sha256", sha256)
                put("godotVersion", pckHeader.godotVersionString)
                put("sizeBytes", target.length())
                put("importedAt", System.currentTimeMillis())
            }
            File(gameDir, "manifest.json").writeText(manifest.toString(2))

            // Staging is cleared on success too, since a copy fallback can leave files there.
            cleanupStaging(context)

            InstalledGameInfo(
                pckPath = target.absolutePath,
                sha256 = sha256,
                godotVersion = pckHeader.godotVersionString,
                sizeBytes = target.length(),
                isKnownHash = isKnownHash,
                warningMessage = versionWarning,
            )
        } catch (e: Exception) {
            // Any failure clears staging. ImportException and a cancellation from ensureActive
            // pass through unchanged, and every other Exception is rethrown as a bilingual
            // ImportException.
            cleanupStaging(context)
            if (e is ImportException || e is CancellationException) throw e
            throw ImportException(
                "Impor gagal: ${e.message ?: "kesalahan tidak diketahui"}\n" +
                "Import failed: ${e.message ?: "unknown error"}"
            )
        }
    }

    /**
     * Returns null only when the version matches and the hash is known; otherwise it returns one
     * or two bilingual paragraphs joined by a blank line, so version "4.5.1" with a known hash
     * yields just the version paragraph.
     */
    internal fun buildVersionWarning(godotVersion: String, isKnownHash: Boolean): String? {
        val warnings = mutableListOf<String>()

        if (godotVersion != EXPECTED_GODOT_VERSION) {
            warnings.add(
                "Versi Godot PCK ($godotVersion) berbeda dari $EXPECTED_GODOT_VERSION; game mungkin tidak stabil.\n" +
                "PCK Godot version ($godotVersion) differs from $EXPECTED_GODOT_VERSION; stability is not guaranteed."
            )
        }
        if (!isKnownHash) {
            warnings.add(
                "Hash PCK belum tercatat sebagai versi yang sudah diuji. Tetap bisa dijalankan dengan risiko sendiri.\n" +
                "PCK hash is not in the tested list. You can still launch it, but behavior may vary."
            )
        }

        return if (warnings.isEmpty()) null else warnings.joinToString("\n\n")
    }

    /**
     * Best-effort size of the source archive, or -1 when it can't be determined.
     */
    private fun queryZipSize(context: Context, uri: Uri): Long {
        // Bundled sources report their size through BundledPck; for others, a null descriptor and
        // any exception both give -1.
        if (BundledPck.isBundled(uri)) return BundledPck.size(context)
        return try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Copies length bytes starting at offset and stops early without error if the file ends first,
     * so dst can be shorter; a length of zero or less writes an empty file.
     */
    private fun extractSlice(src: File, offset: Long, length: Long, dst: File) {
        RandomAccessFile(src, "r").use { raf ->
            raf.seek(offset)
            FileOutputStream(dst).use { fos ->
                val buf = ByteArray(65536)
                var remaining = length
                while (remaining > 0) {
                    // Each read is capped at the buffer size or whatever remains, whichever is
                    // smaller.
                    val toRead = minOf(buf.size.toLong(), remaining).toInt()
                    val n = raf.read(buf, 0, toRead)
                    if (n <= 0) break
                    fos.write(buf, 0, n)
                    remaining -= n
                }
            }
        }
    }

    /**
     * Reads in 64 KiB chunks, so memory use stays flat for files over a gigabyte.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        file.inputStream().use { input ->
            var n = input.read(buf)
            while (n != -1) {
                digest.update(buf, 0, n)
                n = input.read(buf)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters; a byte of -1 is
        // formatted as "ff" because the formatter treats it as unsigned.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
