/*
 * Exercises PckImporter's ZIP import. It picks a standalone .pck or one embedded at the end of an
 * .exe, writes game.pck and manifest.json into the game directory, and on failure leaves the
 * previous install untouched. Reading installed info moves an install out of the legacy directory
 * and turns manifest fields into warnings. BundledPck.archive is also checked: it presents the
 * bundled raw pack as a one-entry archive but reads other URIs as real ZIPs. Storage is freed
 * before every test so the free-space check passes.
 */
package com.meltavel.android

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PckImporterTest {

    /**
     * Both getters are evaluated on each access, so they always reflect the current files.
     */
    private val gameDir get() = PckImporter.getGameDir(app)
    private val installedPck get() = File(gameDir, "game.pck").readBytes()
    private var imports = 0

    /**
     * Each call registers its bytes under a new URI name from the counter. The progress callback
     * is ignored.
     */
    private fun import(zip: ByteArray) =
        runBlocking { PckImporter.importFromZip(app, contentUri("import${imports++}.zip", zip)) {} }

    /** A Windows executable with [pack] embedded before the 12-byte footer (pack size, "GDPC"). */
    private fun exe(pack: ByteArray) =
        ByteArray(64) { 'M'.code.toByte() } + pack + le(8).putLong(pack.size.toLong()).array() + "GDPC".toByteArray()

    @Before
    fun storage() = freeStorage()

    @Test
    fun importsPckOrThePackEmbeddedInExe() {
        val pack = pck("res://a.txt" to "a".toByteArray())
        // An entry inside a folder with an upper-case .PCK extension is still chosen, and
        // readme.txt is skipped.
        val info = import(zipOf("readme.txt" to "r".toByteArray(), "Game/Game.PCK" to pack))
        assertTrue(installedPck.contentEquals(pack))
        assertEquals(File(gameDir, "game.pck").absolutePath, info.pckPath)
        val manifest = JSONObject(File(gameDir, "manifest.json").readText())
        assertEquals(info.sha256, manifest.getString("sha256"))
        // The version comes from the pck() header fields 4, 6 and 3.
        assertEquals("4.6.3", manifest.getString("godotVersion"))
        assertFalse(PckImporter.getStagingDir(app).exists())

        val embedded = pck("res://b.txt" to "b".toByteArray())
        import(zipOf("Game.exe" to exe(embedded)))
        assertTrue(installedPck.contentEquals(embedded))

        import(zipOf("Game.exe" to exe(embedded), "Game.pck" to pack))
        assertTrue(installedPck.contentEquals(pack))
    }

    @Test
    fun failedImportsLeaveNoStagingAndThePreviousInstall() {
        val pack = pck()
        import(zipOf("game.pck" to pack))
        val manifest = File(gameDir, "manifest.json").readText()
        // Each case is a ZIP paired with a fragment of the ImportException message it must raise.
        // Flags 1 marks the pack as encrypted. An .exe of 100 zero bytes has no GDPC footer.
        val cases = listOf(
            zipOf("../evil.pck" to pack) to "Unsafe ZIP entry (zip-slip detected): ../evil.pck",
            zipOf("game.pck" to pck(flags = 1)) to "Encrypted PCK is not supported. Import aborted.",
            zipOf("notes.txt" to pack) to "No .pck or .exe file found inside the ZIP.",
            zipOf("game.exe" to ByteArray(100)) to "No Godot PCK (standalone or embedded in .exe) found in ZIP.",
        )
        for ((zip, message) in cases) {
            val error = runCatching { import(zip) }.exceptionOrNull()
            assertTrue("$error", error is ImportException && message in error.message!!)
            assertFalse(PckImporter.getStagingDir(app).exists())
            // After every failure the earlier pack and manifest must still be byte-for-byte in
            // place.
            assertTrue(installedPck.contentEquals(pack))
            assertEquals(manifest, File(gameDir, "manifest.json").readText())
        }
        // The zip-slip entry must not have been written outside the staging area either.
        assertFalse(File(app.filesDir, "evil.pck").exists())
    }

    @Test
    fun installedInfoMovesLegacyInstallAndWarns() {
        // single() requires exactly one known hash.
        val known = PckImporter.KNOWN_HASHES.keys.single()
        // The legacy location is the "game" directory under noBackupFilesDir.
        val legacy = File(app.noBackupFilesDir, "game").apply { mkdirs() }
        File(legacy, "game.pck").writeBytes(pck())
        File(legacy, "manifest.json").writeText("""{"sha256":"$known","godotVersion":"4.6.3"}""")
        // Reading the info moves the pack and manifest into the game directory and deletes the
        // legacy one.
        val info = PckImporter.getInstalledInfo(app)!!
        assertEquals(File(gameDir, "game.pck").absolutePath, info.pckPath)
        assertFalse(legacy.exists())
        assertTrue(info.isKnownHash)
        // A known hash with the matching version gives no warning.
        assertNull(info.warningMessage)

        val manifest = File(gameDir, "manifest.json")
        manifest.writeText("""{"sha256":"$known","godotVersion":"4.5.1"}""")
        val versionWarning = PckImporter.getInstalledInfo(app)!!.warningMessage!!
        assertTrue(versionWarning, versionWarning.endsWith("PCK Godot version (4.5.1) differs from 4.6.3; stability is not guaranteed."))
        manifest.writeText("""{"sha256":"abc","godotVersion":"4.6.3"}""")
        val hashWarning = PckImporter.getInstalledInfo(app)!!.warningMessage!!
        assertTrue(hashWarning, hashWarning.endsWith("PCK hash is not in the tested list. You can still launch it, but behavior may vary."))
        // The version matches here, so only the hash warning appears.
        assertFalse(hashWarning, "differs" in hashWarning)
        manifest.writeText("{broken")
        // An unparsable manifest, like a missing one below, makes the install count as absent.
        assertNull(PckImporter.getInstalledInfo(app))
        manifest.delete()
        assertNull(PckImporter.getInstalledInfo(app))
    }

    @Test
    fun bundledUriIsOneEntryArchiveOtherUrisAreZips() {
        val bytes = "GDPC raw pack".toByteArray()
        // With the bundled SOURCE URI the raw bytes are wrapped rather than parsed as a ZIP. There
        // is one entry named NAME, then end of archive, and both read forms return -1 past it.
        BundledPck.archive(bytes.inputStream(), Uri.parse(BundledPck.SOURCE)).use { archive ->
            assertEquals(BundledPck.NAME, archive.nextEntry!!.name)
            assertTrue(archive.readBytes().contentEquals(bytes))
            assertNull(archive.nextEntry)
            assertEquals(-1, archive.read())
            assertEquals(-1, archive.read(ByteArray(4)))
        }
        val picked = contentUri("picked.zip", zipOf("x/game.pck" to bytes))
        // Any other URI is opened and read as a genuine ZIP, keeping its entry names.
        BundledPck.archive(BundledPck.open(app, picked), picked).use { archive ->
            assertEquals("x/game.pck", archive.nextEntry!!.name)
            assertTrue(archive.readBytes().contentEquals(bytes))
            assertNull(archive.nextEntry)
        }
    }
}
