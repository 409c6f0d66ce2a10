/*
 * Checks that PckTexturePatcher rewrites S3TC-compressed textures in a pack file into uncompressed
 * format-5 textures and leaves other entries alone. Packs come from pck(), and directory() reads
 * their file table back. directory() also verifies each entry's MD5, so a patched pack with stale
 * offsets, sizes or hashes fails. A pack with nothing to convert must come back byte for byte.
 */
package com.meltavel.android

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PckTexturePatcherTest {

    /** A single-level 8x4 texture: the GST2 header as the patcher reads it, with the mipmap flag set. */
    private fun ctex(format: Int, vararg blocks: Int) = le(52).put("GST2".toByteArray()).putInt(16, 1 shl 23)
        .putShort(40, 8).putShort(42, 4).putInt(48, format).array() + ByteArray(blocks.size) { blocks[it].toByte() }

    /** Name to absolute offset and size, checking each entry's md5 against its bytes. */
    private fun directory(pack: ByteArray): Map<String, Pair<Long, Long>> {
        // The long at byte 32 of the header is where the directory starts. The long at 24 is the
        // file base that entry offsets are relative to. For a pack from pck() the base is 104, so
        // a stored offset of 0 becomes 104.
        val dir = ByteBuffer.wrap(pack).order(ByteOrder.LITTLE_ENDIAN)
        dir.position(dir.getLong(32).toInt())
        return (0 until dir.int).associate {
            val name = String(ByteArray(dir.int).also { dir.get(it) })
            val offset = dir.long + dir.getLong(24)
            val size = dir.long
            val md5 = ByteArray(16).also { dir.get(it) }
            // Skips the 4-byte field that ends each entry.
            dir.int
            assertArrayEquals(name, md5(pack.copyOfRange(offset.toInt(), (offset + size).toInt())), md5)
            name to (offset to size)
        }
    }

    @Test
    fun dxt1AndDxt5TexturesBecomeRgba8() {
        // DXT1: red > blue gives four opaque colours; blue < red gives three and transparent black.
        val dxt1 = ctex(17, 0x00, 0xF8, 0x1F, 0x00, 0xE4, 0, 0, 0, 0x1F, 0x00, 0x00, 0xF8, 0xE4, 0, 0, 0)
        // DXT5: alpha 255 > 0 gives eight steps, 0 < 255 six steps with 0 and 255; colour always four.
        val dxt5 = ctex(19, 255, 0, 0x88, 0x0E, 0, 0, 0, 0, 0xE0, 0x07, 0, 0, 0, 0, 0, 0,
            0, 255, 0xAA, 0x0F, 0, 0, 0, 0, 0, 0, 0xE0, 0x07, 0xE4, 0, 0, 0)
        val text = "keep".toByteArray()
        val file = File(app.filesDir, "t.pck").apply { writeBytes(pck("a.ctex" to dxt1, "b.ctex" to dxt5, "c.txt" to text)) }
        val before = directory(file.readBytes())

        // The return value counts converted textures: two .ctex entries, while c.txt is not
        // touched.
        assertEquals(2, PckTexturePatcher.patchS3tcTexturesInPlace(file) {})
        val pack = file.readBytes()
        val after = directory(pack)
        assertEquals(listOf("a.ctex", "b.ctex", "c.txt"), after.keys.toList())
        // The untouched entry keeps both its offset and its size.
        assertEquals(before["c.txt"], after["c.txt"])
        val firstRows = mapOf(
            "a.ctex" to listOf(255, 0, 0, 255, 0, 0, 255, 255, 170, 0, 85, 255, 85, 0, 170, 255,
                0, 0, 255, 255, 255, 0, 0, 255, 127, 0, 127, 255, 0, 0, 0, 0),
            "b.ctex" to listOf(0, 255, 0, 255, 0, 255, 0, 0, 0, 255, 0, 218, 0, 255, 0, 36,
                0, 0, 0, 51, 0, 255, 0, 204, 0, 85, 0, 0, 0, 170, 0, 255),
        )
        for ((name, row) in firstRows) {
            val (offset, size) = after[name]!!
            // Converted textures move to a new offset, which must be a multiple of 16.
            assertNotEquals(before[name]!!.first, offset)
            assertEquals(0L, offset % 16)
            // 52-byte header plus 8 x 4 pixels at 4 bytes each gives 180.
            assertEquals(52L + 8 * 4 * 4, size)
            val header = ByteBuffer.wrap(pack, offset.toInt(), 52).slice().order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(5, header.getInt(48))
            // The flags word, which held the mipmap bit, is cleared.
            assertEquals(0, header.getInt(16))
            // The first 32 data bytes are the top row: 8 pixels of 4 bytes each.
            assertEquals(row, pack.copyOfRange(offset.toInt() + 52, offset.toInt() + 84).map { it.toInt() and 255 })
        }
    }

    @Test
    fun packWithNothingToConvertStaysAsItWas() {
        // 128 bytes are already 8 x 4 pixels of format-5 data, so nothing needs converting.
        val pack = pck("rgba.ctex" to ctex(5, *IntArray(128)), "c.txt" to "keep".toByteArray())
        val file = File(app.filesDir, "t.pck").apply { writeBytes(pack) }
        assertEquals(0, PckTexturePatcher.patchS3tcTexturesInPlace(file) {})
        assertArrayEquals(pack, file.readBytes())
    }
}
