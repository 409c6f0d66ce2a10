/*
 * Helpers for the Robolectric tests: the application, shadow storage stats, launching the
 * manifest's launcher activity, waiting for dialogs, content URIs backed by byte arrays, and
 * building ZIPs and Godot packs in memory. All of them rely on Robolectric shadows, so they work
 * only inside a test run by RobolectricTestRunner.
 */
package com.meltavel.android

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

val app: Application get() = RuntimeEnvironment.getApplication()

/** The device's storage as the host reports it: several GB free. */
fun freeStorage() = ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_000_000, 1_000_000)

/** The manifest's launcher activity with the intent Android gives it. */
@Suppress("UNCHECKED_CAST")
fun launcher(): ActivityController<MainActivity> {
    // Read from the package manager, so the test starts whatever activity the manifest launches.
    // The cast assumes that activity is a MainActivity.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch)
}

/**
 * setup() runs create, start, resume and visible.
 */
fun startApp(): MainActivity = launcher().setup().get()

/** Waits for the next dialog, dismisses it and gives its title and message. */
fun dialogText(): String {
    // The result dialog can be posted after background work, so the main looper is idled and
    // polled every 5 ms for up to 20 seconds. Past that, check throws "no dialog".
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        if (dialog != null && dialog.isShowing) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
            val message = dialog.findViewById<TextView>(android.R.id.message)!!.text
            dialog.dismiss()
            // Idling again lets the dismissal's posted work run before the test carries on.
            shadowOf(Looper.getMainLooper()).idle()
            return "$title\n$message"
        }
        check(System.currentTimeMillis() < end) { "no dialog" }
        Thread.sleep(5)
    }
}

/** A content Uri that the content resolver opens as [bytes]. */
fun contentUri(name: String, bytes: ByteArray): Uri =
    Uri.parse("content://test/$name").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }

fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data) } }
}.toByteArray()

fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

fun md5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)

/** A format-3 pack of Godot 4.6.3: 104-byte header, the files at offsets from the file base 104, then the directory. */
fun pck(vararg files: Pair<String, ByteArray>, flags: Int = 0): ByteArray {
    val body = ByteArrayOutputStream()
    val dir = ByteArrayOutputStream().apply { write(le(4).putInt(files.size).array()) }
    for ((name, data) in files) {
        val path = name.toByteArray()
        dir.write(le(4).putInt(path.size).array())
        dir.write(path)
        // The 16 bytes of offset and size are extended to 36. The MD5 goes into bytes 16 to 31,
        // and the last 4 stay zero.
        dir.write(le(16).putLong(body.size().toLong()).putLong(data.size.toLong()).array().copyOf(36).also { md5(data).copyInto(it, 16) })
        body.write(data)
    }
    val header = le(104).put("GDPC".toByteArray()).putInt(3).putInt(4).putInt(6).putInt(3).putInt(flags)
        .putLong(104).putLong(104L + body.size()).array()
    return header + body.toByteArray() + dir.toByteArray()
}
