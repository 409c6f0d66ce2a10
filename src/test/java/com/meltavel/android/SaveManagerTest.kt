/*
 * Checks that SaveManager.importSaves writes nothing for a ZIP entry that climbs out of filesDir.
 * It also treats as empty an archive holding only skipped entries: macOS metadata and the
 * installed game's pack. error() keeps only the last line of the thrown message.
 */
package com.meltavel.android

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {

    @Test
    fun importRefusesZipSlipAndAnArchiveWithNothingUsable() {
        fun error(name: String, zip: ByteArray) =
            runCatching { runBlocking { SaveManager.importSaves(app, contentUri(name, zip)) } }.exceptionOrNull()!!.message!!.lines().last()

        assertEquals("Unsafe save ZIP entry (zip-slip): ../evil.sav", error("slip.zip", zipOf("../evil.sav" to byteArrayOf(1))))
        assertFalse(File(app.filesDir.parentFile, "evil.sav").exists())
        val unusable = zipOf("__MACOSX/._a.sav" to byteArrayOf(1), ".lfg_game/game.pck" to byteArrayOf(2))
        assertEquals("Save ZIP file is empty.", error("unusable.zip", unusable))
        assertFalse(File(app.filesDir, "__MACOSX").exists())
    }
}
