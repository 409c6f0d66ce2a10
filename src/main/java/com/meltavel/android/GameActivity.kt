/*
 * Hosts the Godot engine in a full-screen activity that runs a .pck whose path comes from the
 * launching intent. That path is handed to Godot as --main-pack, and an override.cfg is written
 * beside it. Touches on the overlay's visible controls take normal dispatch. In hover mode, every
 * other touch is rewritten as a synthetic mouse hover event. Overlay callbacks route key presses
 * and keyboard toggles to the Godot fragment view, or to the decor view when that view is null.
 * Audio focus follows resume and pause, and immersive mode is reapplied on create, resume, focus
 * gain and whenever system bars are reported visible.
 */
package com.meltavel.android

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import org.godotengine.godot.GodotActivity

class GameActivity : GodotActivity() {

    companion object {
        /**
         * Intent extra key whose string value is the .pck path; a missing or blank value means no
         * --main-pack argument and no override.cfg.
         */
        const val EXTRA_PCK_PATH = "com.meltavel.android.EXTRA_PCK_PATH"
    }

    private lateinit var overlayView: TouchOverlayView
    /**
     * Written only by the overlay's hover-mode callback and read on every touch in
     * dispatchTouchEvent.
     */
    private var hoverModeEnabled = false
    private var audioManager: AudioManager? = null
    /**
     * Built on the first API 26+ request and cached, so abandonAudioFocusRequest receives the same
     * object that was requested.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /** Path to the .pck file received via EXTRA_PCK_PATH, passed to Godot as --main-pack */
    private var pckPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is absent; getCommandLine and ensureDisplayOverrideCfg both treat
        // null as "no pack".
        pckPath = intent.getStringExtra(EXTRA_PCK_PATH)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The enabled callback consumes every back press and turns it into an Escape
                // down/up pair for Godot, so default back handling does not run.
                sendKeyToGodot(KeyEvent.KEYCODE_ESCAPE, isDown = true)
                sendKeyToGodot(KeyEvent.KEYCODE_ESCAPE, isDown = false)
            }
        })
        // When navigation or status bars are reported visible, for example after a swipe reveals
        // them, they are hidden again on a later looper pass; the insets pass through unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.navigationBars()) ||
                insets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                window.decorView.post { applyImmersiveMode() }
            }
            insets
        }

        // May be null; both audio focus methods then return without doing anything.
        audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager

        // Write override.cfg into the PCK directory so the viewport stretch mode
        // is set from frame 0.
        ensureDisplayOverrideCfg(pckPath)
        overlayView = findViewById(R.id.overlay)
        overlayView.onKeyEvent = { keyCode, isDown -> sendKeyToGodot(keyCode, isDown) }
        overlayView.onHoverModeChanged = { enabled -> hoverModeEnabled = enabled }
        overlayView.onToggleKeyboard = { toggleSoftKeyboard() }
        // Posted, so it runs on a later looper pass after onCreate returns.
        window.decorView.post { applyImmersiveMode() }
    }

    override fun onResume() {
        super.onResume()
        requestAudioFocus()
        applyImmersiveMode()
        // Applied at once and again on a later looper pass.
        window.decorView.post { applyImmersiveMode() }
    }

    override fun onPause() {
        abandonAudioFocus()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveMode()
    }

    private fun requestAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The first call builds a game/sonification request and caches it through also; later
            // calls reuse the cached request.
            val request = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
                .also { audioFocusRequest = it }
            am.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If no request was ever built, there is nothing to abandon.
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
        }
    }

    /** Pass --main-pack to Godot so it loads the user's .pck at startup. */
    override fun getCommandLine(): List<String> =
        mutableListOf<String>().also { args ->
            val path = pckPath
            // Example: pckPath "/x/game.pck" gives ["--main-pack", "/x/game.pck"]; a null or blank
            // path gives an empty list.
            if (!path.isNullOrBlank()) {
                args += "--main-pack"
                args += path
            }
        }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The isInitialized check avoids reading the lateinit overlay before onCreate assigns it.
        // Touches on overlay controls keep normal dispatch even in hover mode.
        if (this::overlayView.isInitialized && isTouchInsideOverlayControls(ev)) {
            return super.dispatchTouchEvent(ev)
        }

        // In hover mode, touches are forwarded to Godot as mouse hover events.
        if (hoverModeEnabled) {
            // Only these four actions are converted; any other action, such as a second finger
            // going down, falls back to normal dispatch.
            val action = when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> MotionEvent.ACTION_HOVER_ENTER
                MotionEvent.ACTION_MOVE -> MotionEvent.ACTION_HOVER_MOVE
                MotionEvent.ACTION_UP -> MotionEvent.ACTION_HOVER_EXIT
                MotionEvent.ACTION_CANCEL -> MotionEvent.ACTION_HOVER_EXIT
                else -> return super.dispatchTouchEvent(ev)
            }
            val coords = MotionEvent.PointerCoords().apply {
                x = ev.x
                y = ev.y
            }
            // The event has a single mouse pointer with id 0 at the primary pointer's ev.x/ev.y.
            // It has no meta or button state, unit precision, the original device id and the mouse
            // source.
            val hoverEvent = MotionEvent.obtain(
                ev.downTime,
                ev.eventTime,
                action,
                1,
                arrayOf(MotionEvent.PointerProperties().apply {
                    id = 0
                    toolType = MotionEvent.TOOL_TYPE_MOUSE
                }),
                arrayOf(coords),
                0,
                0,
                1f,
                1f,
                ev.deviceId,
                0,
                InputDevice.SOURCE_MOUSE,
                0
            )
            val fragmentView = godotFragment?.view
            if (fragmentView != null) {
                fragmentView.dispatchGenericMotionEvent(hoverEvent)
            } else {
                window.decorView.dispatchGenericMotionEvent(hoverEvent)
            }
            // Recycled after the synchronous dispatch; returning true consumes the original touch,
            // so Godot never sees it as a touch.
            hoverEvent.recycle()
            return true
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Raw screen coordinates are used because hitTestRecursive compares them with
     * getLocationOnScreen.
     */
    private fun isTouchInsideOverlayControls(ev: MotionEvent): Boolean {
        val rawX = ev.rawX
        val rawY = ev.rawY
        for (i in 0 until overlayView.childCount) {
            val child = overlayView.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            if (hitTestRecursive(child, rawX, rawY)) return true
        }
        return false
    }

    private fun hitTestRecursive(view: View, rawX: Float, rawY: Float): Boolean {
        if (view.visibility != View.VISIBLE) return false

        // For non-leaf container views, traverse children instead of hit-testing
        // the container rect. Buttons are hit-tested as leaves over their full bounds.
        if (view is ViewGroup && view.childCount > 0 && view !is Button) {
            for (i in 0 until view.childCount) {
                if (hitTestRecursive(view.getChildAt(i), rawX, rawY)) return true
            }
            return false
        }

        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // Both ends are inclusive: a view at x=100 with width 50 accepts rawX 100 through 150.
        return rawX.toInt() in loc[0]..(loc[0] + view.width) &&
            rawY.toInt() in loc[1]..(loc[1] + view.height)
    }

    internal fun sendKeyToGodot(keyCode: Int, isDown: Boolean) {
        // Each call dispatches a single action with no timestamps, so a full key press needs one
        // down call and one up call.
        val event = KeyEvent(if (isDown) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, keyCode)
        val fragmentView = godotFragment?.view
        if (fragmentView != null) {
            fragmentView.dispatchKeyEvent(event)
        } else {
            window.decorView.dispatchKeyEvent(event)
        }
    }

    private fun toggleSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // The target view is focused first so that keyboard input has a view to go to.
        val targetView = godotFragment?.view ?: window.decorView
        targetView.requestFocus()
        @Suppress("DEPRECATION")
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Write override.cfg next to the .pck so Godot reads it at startup;
     * it forces viewport stretch mode.
     */
    private fun ensureDisplayOverrideCfg(pck: String?) {
        // Nothing is written for a null or blank path, or for a path with no parent directory.
        // Otherwise the file is overwritten on every launch.
        if (pck.isNullOrBlank()) return
        val dir = File(pck).parentFile ?: return
        try {
            // A write failure, such as a read-only directory, is swallowed and startup continues.
            File(dir, "override.cfg").writeText(
                "[display]\n\n" +
                "window/stretch/mode=\"viewport\"\n" +
                "window/stretch/aspect=\"keep\"\n" +
                "window/subwindows/embed_subwindows=true\n"
            )
        } catch (_: Exception) { /* non-fatal */ }
    }

    private fun applyImmersiveMode() {
        // Draws edge to edge under the system bars; on API 28+ content also extends into
        // short-edge display cutouts.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swiped-in bars are transient; the insets listener in onCreate hides them again once they
        // are reported visible.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // The legacy immersive-sticky flags are set as well, alongside the compat controller.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }
}
