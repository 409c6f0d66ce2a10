/*
 * Drives GameActivity under Robolectric and checks what its back press, overlay buttons and audio
 * focus deliver. start() builds the activity with the pack-path extra. It then sets recorders on
 * the engine view's key, hover and touch listeners, and each recorder appends a line to events, so
 * every test compares events with an expected list. Touches are sent through the activity's
 * dispatchTouchEvent, so they pass the overlay before anything reaches the engine view.
 */
package com.meltavel.android

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /**
     * This is the path MainActivity's Play button is expected to pass (see the first test);
     * start() hands it over without installing anything there.
     */
    private val pckPath = File(app.filesDir, ".lfg_game/game.pck").absolutePath
    /**
     * Kept as a field so a test can drive later lifecycle steps, such as pause(), on the same
     * activity that start() set up.
     */
    private val controller = Robolectric.buildActivity(
        GameActivity::class.java, Intent(app, GameActivity::class.java).putExtra(GameActivity.EXTRA_PCK_PATH, pckPath))
    /**
     * Lines read "key <action> <keyCode>", "hover <actionMasked> <source>" or "touch
     * <actionMasked>".
     */
    private val events = mutableListOf<String>()

    /** Starts the game screen and records what reaches the engine's view. */
    private fun start(): GameActivity = controller.setup().get().also { game ->
        engineView(game).apply {
            // Each recorder returns true, so the event is consumed at the engine view and nothing
            // else handles it.
            setOnKeyListener { _, code, ev -> events += "key ${ev.action} $code"; true }
            setOnHoverListener { _, ev -> events += "hover ${ev.actionMasked} ${ev.source}"; true }
            setOnTouchListener { _, ev -> events += "touch ${ev.actionMasked}"; true }
        }
    }

    /**
     * Both the fragment and its view exist only after setup has run, so the !! throws if this is
     * called earlier.
     */
    private fun engineView(game: GameActivity): View = game.godotFragment!!.view!!

    /**
     * FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, so "Hover" finds the button
     * labelled "Hover: on" or "Hover: off". single() fails on zero matches or on several.
     */
    private fun control(game: GameActivity, label: String): Button = ArrayList<View>().also {
        game.findViewById<View>(R.id.overlay).findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT)
    }.single() as Button

    private fun touch(game: GameActivity, action: Int, x: Float, y: Float) {
        // Down time 0, event time now and no meta state; the event is recycled after dispatch
        // because obtain() takes it from a pool.
        val ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
        game.dispatchTouchEvent(ev)
        ev.recycle()
    }

    @Test
    fun playStartsGameWithInstalledPack() {
        freeStorage()
        val main = startApp()
        dialogText()
        main.findViewById<Button>(R.id.btnPlay).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        assertEquals(pckPath, intent.getStringExtra(GameActivity.EXTRA_PCK_PATH))

        // Starts the game from the exact intent Play produced, so the extra it carries is what the
        // engine gets.
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        assertEquals(listOf("--main-pack", pckPath), game.getCommandLine())
        // The engine view is the fragment's TextView, which shows the command line joined by
        // spaces.
        assertEquals("--main-pack $pckPath", (engineView(game) as android.widget.TextView).text.toString())
        // override.cfg is expected next to game.pck in the same game directory.
        val cfg = File(File(pckPath).parentFile, "override.cfg").readText()
        assertTrue(cfg, "window/stretch/mode=\"viewport\"" in cfg && "window/stretch/aspect=\"keep\"" in cfg)
    }

    @Test
    fun backSendsEscapeDownThenUp() {
        val game = start()
        game.onBackPressedDispatcher.onBackPressed()
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; 111 is KEYCODE_ESCAPE. Back therefore
        // arrives as a full Escape press.
        assertEquals(listOf("key 0 111", "key 1 111"), events)
        // Back is used up as Escape, so the activity keeps running.
        assertFalse(game.isFinishing)
    }

    @Test
    fun escButtonSendsEscapeDownThenUp() {
        val game = start()
        val esc = control(game, "Esc")
        // Screen position plus half the size gives the button's centre, so the dispatched touch
        // lands on Esc.
        val at = IntArray(2).also { esc.getLocationOnScreen(it) }
        val x = at[0] + esc.width / 2f
        val y = at[1] + esc.height / 2f
        touch(game, MotionEvent.ACTION_DOWN, x, y)
        touch(game, MotionEvent.ACTION_UP, x, y)
        // No "touch" lines appear, so the touch on Esc ends at the button and does not also reach
        // the engine view.
        assertEquals(listOf("key 0 111", "key 1 111"), events)
    }

    @Test
    fun hoverModeTurnsTouchesIntoMouseHover() {
        val game = start()
        control(game, "Hover").performClick()
        assertEquals("Hover: on", control(game, "Hover").text)
        // The touch is 10 px above the engine view's bottom, away from the overlay row at the top
        // end.
        val y = engineView(game).height - 10f
        touch(game, MotionEvent.ACTION_DOWN, 10f, y)
        touch(game, MotionEvent.ACTION_MOVE, 20f, y)
        touch(game, MotionEvent.ACTION_UP, 20f, y)
        val mouse = InputDevice.SOURCE_MOUSE
        // With hover mode on, down, move and up become HOVER_ENTER (9), HOVER_MOVE (7) and
        // HOVER_EXIT (10), each from a mouse source, and no touch lines are recorded.
        assertEquals(listOf("hover 9 $mouse", "hover 7 $mouse", "hover 10 $mouse"), events)
    }

    @Test
    fun keyboardButtonFocusesEngineView() {
        val game = start()
        control(game, "Keyboard").performClick()
        assertTrue(engineView(game).isFocused)
    }

    @Test
    fun audioFocusHeldOnlyWhileResumed() {
        val game = start()
        val audio = shadowOf(game.getSystemService(AudioManager::class.java))
        // The shadow keeps the last focus request; it must be for game audio.
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioAttributes.USAGE_GAME, request.audioAttributes.usage)
        controller.pause()
        // assertSame requires that pausing abandons the very request object that was made.
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }
}
