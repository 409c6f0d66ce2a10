/*
 * Opens a .pck game package from either the app's bundled asset or a content URI, and presents it
 * as a ZipInputStream so callers can walk it the same way in both cases. The bundled asset is not
 * a zip, so archive wraps its raw bytes in RawPckArchive, which shows the whole stream as a single
 * entry named NAME. Pass the same Uri to open and archive so that both take the same branch.
 */
package com.meltavel.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BundledPck {
    public static final String SOURCE = "asset:///Laceys_Flash_Games.pck";
    public static final String NAME = "Laceys_Flash_Games.pck";

    /**
     * Compares the Uri's string form with SOURCE, so only that exact string counts as the bundled
     * package.
     */
    public static boolean isBundled(Uri source) { return SOURCE.equals(source.toString()); }

    public static InputStream open(Context context, Uri source) throws IOException { return isBundled(source) ? context.getAssets().open(NAME) : context.getContentResolver().openInputStream(source); }

    public static ZipInputStream archive(InputStream source, Uri sourceUri) { return isBundled(sourceUri) ? rawArchive(source) : new ZipInputStream(source); }

    /**
     * Returns -1 when the asset cannot be opened as a file descriptor or its length cannot be
     * read.
     */
    public static long size(Context context) { try (AssetFileDescriptor fd = context.getAssets().openFd(NAME)) { return fd.getLength(); } catch (IOException e) { return -1L; } }

    static ZipInputStream rawArchive(InputStream source) { return new RawPckArchive(source); }

    private static final class RawPckArchive extends ZipInputStream {
        private final InputStream source; private boolean emitted; private boolean active; private boolean closed;
        /**
         * The superclass gets an empty stream so its own zip parsing never touches the data; every
         * read goes to source instead.
         */
        RawPckArchive(InputStream source) { super(new ByteArrayInputStream(new byte[0])); this.source = source; }
        private void ensureOpen() throws IOException { if (closed) throw new IOException("Stream closed"); }
        /**
         * The first call yields one entry and turns reads on; every later call returns null, which
         * ends the caller's entry loop.
         */
        @Override public ZipEntry getNextEntry() throws IOException { ensureOpen(); if (emitted) { active = false; return null; } emitted = true; active = true; return new ZipEntry(NAME); }
        /**
         * When no entry is active this returns -1, as at the end of a zip entry; once the source
         * returns -1, later reads also return -1.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { ensureOpen(); if (buffer == null) throw new NullPointerException("buffer"); if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException(); if (length == 0) return 0; if (!active) return -1; int count = source.read(buffer, offset, length); if (count < 0) active = false; return count; }
        @Override public int read(byte[] buffer) throws IOException { return read(buffer, 0, buffer.length); }
        /**
         * The mask maps the byte to 0..255, so a 0xFF byte returns 255 and is not confused with
         * the -1 end marker.
         */
        @Override public int read() throws IOException { byte[] one = new byte[1]; int count = read(one, 0, 1); return count < 0 ? -1 : one[0] & 255; }
        @Override public int available() throws IOException { ensureOpen(); return active ? source.available() : 0; }
        @Override public long skip(long count) throws IOException { ensureOpen(); return active && count > 0 ? source.skip(count) : 0L; }
        @Override public void closeEntry() throws IOException { ensureOpen(); active = false; }
        /**
         * Calling close a second time does nothing; super.close still runs if source.close throws.
         */
        @Override public void close() throws IOException { if (closed) return; closed = true; active = false; try { source.close(); } finally { super.close(); } }
    }
}
