package com.meltavel.android

import java.io.File
import java.io.RandomAccessFile

object PckParser {
    private val MAGIC = byteArrayOf(0x47, 0x44, 0x50, 0x43) // "GDPC"

    fun parseHeader(file: File, offset: Long = 0): PckHeader? {
        if (!file.exists() || file.length() - offset < 20) return null
        return RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val hdr = ByteArray(32)
            val n = raf.read(hdr)
            // Near the end of the file the read may return fewer than 32 bytes. 20 covers the
            // magic plus four ints.
            if (n < 20) return null
            if (!hdr.copyOfRange(0, 4).contentEquals(MAGIC)) return null

            val buf = java.nio.ByteBuffer.wrap(hdr).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            buf.position(4)
            val formatVersion = buf.int
            val engineMajor = buf.int
            val engineMinor = buf.int
            val engineRev = buf.int
            // Flags exist only from format 2 and need 24 bytes read. Otherwise they are 0, so
            // isEncrypted stays false.
            val flags: Int = if (formatVersion >= 2 && n >= 24) {
                buf.int  // bytes 20..24
            } else 0
            val isEncrypted = formatVersion >= 2 && (flags and 0x1) != 0
            PckHeader(formatVersion, engineMajor, engineMinor, engineRev, flags, isEncrypted, offset)
        }
    }

    /**
     * Looks for a PCK embedded in an executable.
     *
     * The last 12 bytes of the file are read: an int64 LE pack size followed by the
     * "GDPC" magic. The PCK start is the footer start minus the pack size, and is only
     * accepted if a valid PCK header is found there.
     */
    fun findEmbeddedPckOffset(exeFile: File): Long? {
        val length = exeFile.length()
        if (length < 32) return null
        return RandomAccessFile(exeFile, "r").use { raf ->
            val footerStart = length - 12
            raf.seek(footerStart)
            val footer = ByteArray(12)
            raf.readFully(footer)
            // The footer ends with the "GDPC" magic
            val footerMagic = footer.copyOfRange(8, 12)
            if (!footerMagic.contentEquals(MAGIC)) {
                return@use null
            }
            // pack_size (int64) is bytes 0..7 of the footer
            val buf = java.nio.ByteBuffer.wrap(footer, 0, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            val packSize = buf.long
            // For a 1000-byte file, the footer starts at 988, and a pack size of 500 gives start
            // 488.
            val pckStart = footerStart - packSize
            // A pack size that is negative or larger than the footer start puts the start outside
            // the file, so it is rejected. An offset of 0 is rejected too, and 20 bytes must
            // remain for the header.
            if (pckStart > 0L && pckStart < length - 20) {
                if (parseHeader(exeFile, pckStart) != null) pckStart else null
            } else null
        }
    }
}
