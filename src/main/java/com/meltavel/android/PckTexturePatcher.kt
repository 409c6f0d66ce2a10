/*
 * Rewrites a Godot .pck file in place so that each single-mip DXT1 or DXT5 .ctex texture is stored
 * as uncompressed RGBA8. patchS3tcTexturesInPlace first reads the fixed header and the whole
 * directory into DirEntry records. It then scans the .ctex entries without writing anything, to
 * pick out the targets. For each target it decodes the blob through convertCtexS3tcToRgba8, which
 * calls decodeDxt1 or decodeDxt5, and those call unpack565. Each result is appended at a 16-byte
 * aligned end of file, and the entry's offset, size and MD5 are updated; a rebuilt directory is
 * appended last, and only then is the header's directory offset at byte 32 overwritten.
 */
package com.meltavel.android

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Converts S3TC compressed .ctex textures to uncompressed RGBA8.
 * Mendekompresi DXT1/DXT5 ke RGBA8.
 */
object PckTexturePatcher {

    // Image format ids in the CTEX header (offset 48)
    private const val IMG_FMT_RGBA8 = 5
    private const val IMG_FMT_DXT1 = 17
    private const val IMG_FMT_DXT5 = 19

    // Flag bit in the CTEX header word at offset 16
    private const val FORMAT_BIT_HAS_MIPMAPS = 1 shl 23

    // Pack header flags (offset 20)
    private const val PCK_DIR_ENCRYPTED = 1

    // Directory entry flags
    private const val PCK_FILE_REMOVAL = 1

    // Size of the CTEX header that precedes the image data
    private const val HEADER_SIZE = 52

    /**
     * Patch pck file in-place. Returns number of textures patched.
     * File pack Godot .pck ditulis ulang di tempat, mengonversi tiap
     * .ctex berbasis S3TC (DXT1/DXT5) menjadi RGBA8 mentah. Format
     * RGBA8 sudah cocok dengan HEADER_SIZE = 52 Godot, jadi header
     * cukup dipatch tanpa perubahan ukuran.
     */
    fun patchS3tcTexturesInPlace(pckFile: File, onStatus: (String) -> Unit): Int {
        // Every read and write in this method goes through this one read-write handle, and early
        // returns inside use still close it; each early return before the conversion phase leaves
        // the file byte-for-byte unchanged.
        RandomAccessFile(pckFile, "rw").use { raf ->
            val fixed = ByteArray(32)
            raf.seek(0)
            raf.readFully(fixed)
            val bb = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN)
            // The magic is assembled from the first four header bytes one character at a time; any
            // value other than "GDPC" returns 0 before anything is read further.
            val magic = fixed[0].toInt().toChar().toString() +
                fixed[1].toInt().toChar() +
                fixed[2].toInt().toChar() +
                fixed[3].toInt().toChar()
            if (magic != "GDPC") return 0
            val formatVersion = bb.getInt(4)
            if (formatVersion < 3) return 0

            // An encrypted directory cannot be parsed as plain records below, so such packs are
            // left alone.
            val packFlags = bb.getInt(20)
            if (packFlags and PCK_DIR_ENCRYPTED != 0) {
                // Encrypted pack directory — skip aman.
                return 0
            }
            // This base is added to every stored relative offset to get an absolute file position,
            // and subtracted again when new offsets are stored.
            val fileBase = bb.getLong(24)

            // Baca directory yang ada
            raf.seek(32)
            val dirOffsetBuf = ByteArray(8)
            raf.readFully(dirOffsetBuf)
            var dirOffset = ByteBuffer.wrap(dirOffsetBuf).order(ByteOrder.LITTLE_ENDIAN).long
            val fileLen = raf.length()
            // The offset must leave room for at least the 4-byte entry count before the end of the
            // file.
            if (dirOffset < 0 || dirOffset > fileLen - 4) return 0
            raf.seek(dirOffset)
            val countBuf = ByteArray(4)
            raf.readFully(countBuf)
            val fileCount = ByteBuffer.wrap(countBuf).order(ByteOrder.LITTLE_ENDIAN).int
            // Each entry takes at least 40 bytes (4 path length, 8 offset, 8 size, 16 MD5, 4
            // flags), which bounds the count; with fileLen 1000 and dirOffset 900, (1000 - 900 -
            // 4) / 40 = 2, so a count of 3 returns 0.
            if (fileCount < 0 ||
                fileCount.toLong() > (fileLen - dirOffset - 4) / (4 + 8 + 8 + 16 + 4)) {
                return 0
            }

            val entries = ArrayList<DirEntry>(fileCount)
            val ctexTargets = ArrayList<Int>()

            for (i in 0 until fileCount) {
                val lBuf = ByteArray(4)
                raf.readFully(lBuf)
                val pathLen = ByteBuffer.wrap(lBuf).order(ByteOrder.LITTLE_ENDIAN).int
                // A negative path length, or one running past the end of the file, aborts the
                // whole patch with 0 even if earlier entries were fine.
                if (pathLen < 0 || pathLen.toLong() > fileLen - raf.filePointer) return 0
                val pathBuf = ByteArray(pathLen)
                raf.readFully(pathBuf)
                // The copy trimmed at the first zero byte is used only for the suffix match; the
                // untrimmed pathBuf is what gets written back, so the rebuilt directory keeps the
                // exact path bytes.
                val cleanPath = pathBuf.takeWhile { it != 0.toByte() }.toByteArray()
                val cleanPathStr = String(cleanPath, Charsets.UTF_8)

                val fixedRecord = ByteArray(8 + 8 + 16 + 4)
                raf.readFully(fixedRecord)
                val fr = ByteBuffer.wrap(fixedRecord).order(ByteOrder.LITTLE_ENDIAN)
                val relOffset = fr.getLong(0)
                val size = fr.getLong(8)
                val pathMd5 = fixedRecord.copyOfRange(16, 32)
                val flags = fr.getInt(32)

                // Every entry is kept, including removals and non-textures, because the directory
                // is later rewritten in full from this list.
                entries.add(DirEntry(pathBuf, cleanPathStr, relOffset, size, pathMd5, flags))

                // Only live .ctex entries large enough to hold the 52-byte header are candidates;
                // removal-flagged entries are never touched.
                if (cleanPathStr.endsWith(".ctex") && (flags and PCK_FILE_REMOVAL) == 0 &&
                    size >= HEADER_SIZE) {
                    ctexTargets.add(i)
                }
            }

            // Tahap scan (tanpa mutasi): identifikasi target S3TC.
            // Baca sebagian header lewat offset yang sama dengan tahap konversi.
            val s3tcTargets = ArrayList<Int>()
            // One header buffer is reused for all candidates; it is safe to read 52 bytes because
            // size >= HEADER_SIZE and the bounds check below both hold.
            val headerBuf = ByteArray(HEADER_SIZE)
            for (entryIdx in ctexTargets) {
                val entry = entries[entryIdx]
                // Stored offsets are always relative to fileBase.
                val absOffset = entry.relOffset + fileBase
                // Size must fit an Int because the conversion phase allocates the blob with
                // size.toInt(); entries that fail these bounds simply keep their old data.
                if (absOffset < 0 || entry.size > Int.MAX_VALUE.toLong() ||
                    entry.size > fileLen - absOffset) {
                    continue
                }
                raf.seek(absOffset)
                raf.readFully(headerBuf)
                // Only blobs starting with the GST2 magic are inspected further.
                if (headerBuf[0].toInt() != 'G'.code || headerBuf[1].toInt() != 'S'.code ||
                    headerBuf[2].toInt() != 'T'.code || headerBuf[3].toInt() != '2'.code) {
                    continue
                }
                val hb = ByteBuffer.wrap(headerBuf).order(ByteOrder.LITTLE_ENDIAN)
                val mipmapCount = hb.getInt(36)
                val dataFormat = hb.getInt(48)

                // Build-safety: hanya sentuh single-mip S3TC.
                if (mipmapCount != 0) continue
                if (dataFormat != IMG_FMT_DXT1 && dataFormat != IMG_FMT_DXT5) continue

                // Nothing has been written yet at this point, so a pack with no qualifying
                // textures returns 0 unmodified.
                s3tcTargets.add(entryIdx)
            }

            if (s3tcTargets.isEmpty()) return 0

            onStatus("Mengonversi ${s3tcTargets.size} tekstur S3TC -> RGBA8... / " +
                "Converting ${s3tcTargets.size} S3TC textures...")

            // Tahap konversi: baca penuh, decode ke RGBA8, append.
            // Appending past the end keeps the old directory whole until the header points away.
            var appendPos = fileLen
            for (entryIdx in s3tcTargets) {
                val entry = entries[entryIdx]
                val absOffset = entry.relOffset + fileBase
                // The cast cannot truncate, since the scan already rejected sizes above
                // Int.MAX_VALUE.
                val blob = ByteArray(entry.size.toInt())
                raf.seek(absOffset)
                raf.readFully(blob)

                // When conversion returns null, nothing is appended and the entry keeps pointing
                // at its original blob.
                val converted = convertCtexS3tcToRgba8(blob) ?: continue

                // Aligns each appended blob to 16 bytes, e.g. appendPos 1000 gives 1000 % 16 = 8,
                // so 8 zero bytes are written and the blob starts at 1008; at 1008 the outer % 16
                // makes the padding 0.
                val padding = ((16 - (appendPos % 16)) % 16).toInt()
                if (padding > 0) {
                    raf.seek(appendPos)
                    raf.write(ByteArray(padding))
                    appendPos += padding
                }

                raf.seek(appendPos)
                raf.write(converted)
                // The new offset is stored relative to fileBase, the form in which it was read.
                entry.relOffset = appendPos - fileBase
                entry.size = converted.size.toLong()
                // The hash is recomputed over the new bytes so the directory's MD5 matches the
                // appended data rather than the old blob.
                entry.md5 = md5Bytes(converted)
                appendPos += converted.size
            }

            // Rebuild directory setelah semua append selesai.
            val dirPad = ((16 - (appendPos % 16)) % 16).toInt()
            if (dirPad > 0) {
                raf.seek(appendPos)
                raf.write(ByteArray(dirPad))
                appendPos += dirPad
            }
            dirOffset = appendPos

            raf.seek(dirOffset)
            // The count equals the original count, since entries holds every record read, changed
            // or not.
            raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(entries.size).array())
            for (e in entries) {
                // Each record is written in the same order it was read: path length, path bytes,
                // offset, size, 16-byte MD5, flags.
                raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(e.pathBytes.size).array())
                raf.write(e.pathBytes)
                val rec = ByteBuffer.allocate(8 + 8 + 16 + 4).order(ByteOrder.LITTLE_ENDIAN)
                rec.putLong(e.relOffset)
                rec.putLong(e.size)
                rec.put(e.md5)
                rec.putInt(e.flags)
                raf.write(rec.array())
            }

            // Old blobs and the old directory stay in the file as unreferenced bytes, so the file
            // only grows; this pointer write is what switches readers to the new directory.
            raf.seek(32)
            raf.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(dirOffset).array())

            // The value is the number of entries that passed the scan.
            return s3tcTargets.size
        }
    }

    // ─── Private helpers ────────────────────────────────────────────

    /**
     * Parse Godot CTEX bytes, decode ke RGBA8, return patched bytes.
     * Return null jika data lebih pendek dari header atau format
     * bukan DXT1/DXT5.
     */
    private fun convertCtexS3tcToRgba8(raw: ByteArray): ByteArray? {
        // Anything shorter than the 52-byte header is rejected before any field is read.
        if (raw.size < HEADER_SIZE) return null
        val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)

        val formatFlags = bb.getInt(16)
        // Width and height are unsigned 16-bit fields, hence the 0xFFFF mask, giving a range of 0
        // to 65535.
        val width = bb.getShort(40).toInt() and 0xFFFF
        val height = bb.getShort(42).toInt() and 0xFFFF
        val imageFormat = bb.getInt(48)
        // Guards the Int sizes of the output arrays; 65535 x 65535 x 4 is about 17 billion, far
        // above the limit, so such a texture returns null.
        if (width.toLong() * height.toLong() * 4L > (Int.MAX_VALUE - HEADER_SIZE).toLong()) return null

        // Both decoders read block data from byte 52 up to the end of raw.
        val decoded = when (imageFormat) {
            IMG_FMT_DXT1 -> decodeDxt1(raw, HEADER_SIZE, width, height)
            IMG_FMT_DXT5 -> decodeDxt5(raw, HEADER_SIZE, width, height)
            else -> return null
        }

        // Bangun buffer output: header 52-byte dengan image_format dipatch
        // ke RGBA8 dan mipmap_count nol, diikuti body terdecode.
        val out = ByteArray(HEADER_SIZE + decoded.size)
        // The original header is copied whole, then selected fields are overwritten, so any other
        // header bytes carry over unchanged.
        System.arraycopy(raw, 0, out, 0, HEADER_SIZE)
        val ob = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)

        // Clears bit 23 so the flags no longer claim mipmaps, matching the single decoded level.
        val newFormatFlags = formatFlags and FORMAT_BIT_HAS_MIPMAPS.inv()
        ob.putInt(16, newFormatFlags)
        // A mipmap count of zero and the RGBA8 format id make the header describe the single
        // uncompressed body that follows; width and height are written back with the same values.
        ob.putInt(36, 0)
        ob.putShort(40, (width and 0xFFFF).toShort())
        ob.putShort(42, (height and 0xFFFF).toShort())
        ob.putInt(44, 0)
        ob.putInt(48, IMG_FMT_RGBA8)

        System.arraycopy(decoded, 0, out, HEADER_SIZE, decoded.size)
        return out
    }

    // ─── DXT decoders (block compression 4x4) ────────────────────────

    private fun decodeDxt1(src: ByteArray, srcStart: Int, w: Int, h: Int): ByteArray {
        // Block counts round up, e.g. w = 5 gives bw = 2, with the second column of blocks only
        // partly inside the image.
        val out = ByteArray(w * h * 4)
        val bw = (w + 3) / 4
        val bh = (h + 3) / 4
        var pos = srcStart
        val c0 = IntArray(4)
        val c1 = IntArray(4)
        val colors = IntArray(16)

        for (by in 0 until bh) {
            for (bx in 0 until bw) {
                // When fewer than 8 bytes remain, decoding stops and all pixels not yet written
                // stay zero, i.e. transparent black.
                if (pos + 8 > src.size) return out

                // Two little-endian 565 endpoints are followed by a 32-bit selector word holding 2
                // bits per pixel.
                val v0 = (src[pos].toInt() and 0xFF) or ((src[pos + 1].toInt() and 0xFF) shl 8)
                val v1 = (src[pos + 2].toInt() and 0xFF) or ((src[pos + 3].toInt() and 0xFF) shl 8)
                val idx = (src[pos + 4].toInt() and 0xFF) or
                    ((src[pos + 5].toInt() and 0xFF) shl 8) or
                    ((src[pos + 6].toInt() and 0xFF) shl 16) or
                    ((src[pos + 7].toInt() and 0xFF) shl 24)
                pos += 8

                unpack565(v0, c0, 0)
                unpack565(v1, c1, 0)

                // The raw 16-bit endpoint order picks the mode; in four-colour mode, c0 red 255
                // and c1 red 0 give interpolated reds 170 and 85.
                if (v0 > v1) {
                    for (i in 0 until 3) {
                        colors[i] = c0[i]
                        colors[i + 4] = c1[i]
                        colors[i + 8] = (2 * c0[i] + c1[i]) / 3
                        colors[i + 12] = (c0[i] + 2 * c1[i]) / 3
                    }
                    colors[3] = 255
                    colors[7] = 255
                    colors[11] = 255
                    colors[15] = 255
                } else {
                    // In three-colour mode index 2 is the midpoint and index 3 is transparent
                    // black.
                    for (i in 0 until 3) {
                        colors[i] = c0[i]
                        colors[i + 4] = c1[i]
                        colors[i + 8] = (c0[i] + c1[i]) / 2
                        colors[i + 12] = 0
                    }
                    colors[3] = 255
                    colors[7] = 255
                    colors[11] = 255
                    colors[15] = 0
                }

                for (py in 0 until 4) {
                    for (px in 0 until 4) {
                        val gy = by * 4 + py
                        val gx = bx * 4 + px
                        // Skips pixels of edge blocks beyond the image, e.g. with w = 5 and bx =
                        // 1, px >= 1 gives gx >= 5.
                        if (gy >= h || gx >= w) continue
                        // Pixel px = 1, py = 2 reads its selector from bits 18 and 19, since (2 *
                        // 4 + 1) * 2 = 18.
                        val sel = (idx ushr (py * 4 + px) * 2) and 0x3
                        val dst = (gy * w + gx) * 4
                        out[dst] = colors[sel * 4].toByte()
                        out[dst + 1] = colors[sel * 4 + 1].toByte()
                        out[dst + 2] = colors[sel * 4 + 2].toByte()
                        out[dst + 3] = colors[sel * 4 + 3].toByte()
                    }
                }
            }
        }
        return out
    }

    private fun decodeDxt5(src: ByteArray, srcStart: Int, w: Int, h: Int): ByteArray {
        // Each DXT5 block is 16 bytes: 8 of alpha data followed by an 8-byte colour block laid out
        // like DXT1.
        val out = ByteArray(w * h * 4)
        val bw = (w + 3) / 4
        val bh = (h + 3) / 4
        var pos = srcStart
        val alpha = IntArray(8)
        val colors = IntArray(16)

        for (by in 0 until bh) {
            for (bx in 0 until bw) {
                if (pos + 16 > src.size) return out

                // Blok alpha: byte[0]=a0, byte[1]=a1, sisa 6 byte = 48-bit index.
                val a0 = src[pos].toInt() and 0xFF
                val a1 = src[pos + 1].toInt() and 0xFF
                // The 48 index bits do not fit an Int, so they are packed into a Long.
                var idxBits = 0L
                for (i in 0 until 6) {
                    idxBits = idxBits or ((src[pos + 2 + i].toLong() and 0xFFL) shl (i * 8))
                }

                alpha[0] = a0
                alpha[1] = a1
                // Eight-value mode; e.g. a0 = 200 and a1 = 60 give alpha[2] = (6 * 200 + 1 * 60) /
                // 7 = 180.
                if (a0 > a1) {
                    for (i in 2..7) alpha[i] = ((8 - i) * a0 + (i - 1) * a1) / 7
                } else {
                    // Six-value mode: four values interpolated in fifths between a0 and a1, plus
                    // fixed 0 and 255.
                    for (i in 2..5) alpha[i] = ((5 - (i - 1)) * a0 + (i - 1) * a1) / 5
                    alpha[6] = 0
                    alpha[7] = 255
                }

                val clo = (src[pos + 8].toInt() and 0xFF) or ((src[pos + 9].toInt() and 0xFF) shl 8)
                val chi = (src[pos + 10].toInt() and 0xFF) or ((src[pos + 11].toInt() and 0xFF) shl 8)
                val cidx = (src[pos + 12].toInt() and 0xFF) or
                    ((src[pos + 13].toInt() and 0xFF) shl 8) or
                    ((src[pos + 14].toInt() and 0xFF) shl 16) or
                    ((src[pos + 15].toInt() and 0xFF) shl 24)
                pos += 16

                // Colours always use four-colour interpolation here whatever the endpoint order,
                // so transparency comes only from the alpha table.
                val c0 = IntArray(4)
                val c1 = IntArray(4)
                unpack565(clo, c0, 0)
                unpack565(chi, c1, 0)
                for (i in 0 until 3) {
                    colors[i] = c0[i]
                    colors[i + 4] = c1[i]
                    colors[i + 8] = (2 * c0[i] + c1[i]) / 3
                    colors[i + 12] = (c0[i] + 2 * c1[i]) / 3
                }

                for (py in 0 until 4) {
                    for (px in 0 until 4) {
                        val gy = by * 4 + py
                        val gx = bx * 4 + px
                        if (gy >= h || gx >= w) continue
                        val pixel = py * 4 + px
                        val selCol = (cidx ushr (pixel * 2)) and 0x3
                        // Alpha selectors are 3 bits each, e.g. pixel 5 reads bits 15 to 17.
                        val selAlpha = ((idxBits ushr (pixel * 3)) and 0x7L).toInt()
                        val dst = (gy * w + gx) * 4
                        out[dst] = colors[selCol * 4].toByte()
                        out[dst + 1] = colors[selCol * 4 + 1].toByte()
                        out[dst + 2] = colors[selCol * 4 + 2].toByte()
                        out[dst + 3] = alpha[selAlpha].toByte()
                    }
                }
            }
        }
        return out
    }

    private fun unpack565(v: Int, out: IntArray, offset: Int) {
        // Widens 565 to 8 bits per channel by repeating the top bits, e.g. 0xF800 gives r = 31,
        // (31 shr 2) or (31 shl 3) = 7 or 248 = 255, with green and blue 0 and alpha 255.
        val r = (v ushr 11) and 0x1F
        val g = (v ushr 5) and 0x3F
        val b = v and 0x1F
        out[offset] = (r shr 2) or (r shl 3)
        out[offset + 1] = (g shr 4) or (g shl 2)
        out[offset + 2] = (b shr 2) or (b shl 3)
        out[offset + 3] = 255
    }

    /** MD5 helper — disimpan di pck directory. */
    private fun md5Bytes(data: ByteArray): ByteArray {
        // An MD5 digest is 16 bytes, which exactly fills the MD5 slot in a directory record.
        val md = MessageDigest.getInstance("MD5")
        return md.digest(data)
    }

    /**
     * The var fields are the ones the conversion phase replaces, while pathBytes and flags are
     * written back as read.
     */
    private data class DirEntry(
        val pathBytes: ByteArray,
        val path: String,
        var relOffset: Long,
        var size: Long,
        var md5: ByteArray,
        val flags: Int
    )
}
