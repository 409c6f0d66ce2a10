package com.meltavel.android

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * On-screen controls drawn over the game: Esc, the hover-mode toggle and the keyboard toggle.
 * The overlay itself consumes no touch, so touches outside the controls reach the game view.
 */
class TouchOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    var onKeyEvent: (keyCode: Int, isDown: Boolean) -> Unit = { _, _ -> }
    var onHoverModeChanged: (Boolean) -> Unit = {}
    var onToggleKeyboard: () -> Unit = {}

    private var hoverMode = false

    init {
        val row = LinearLayout(context)
        // Esc is held like a key: press sends key down, release (or cancel) sends key up.
        row.addView(control("Esc").apply {
            setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> onKeyEvent(KeyEvent.KEYCODE_ESCAPE, true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyEvent(KeyEvent.KEYCODE_ESCAPE, false)
                }
                false
            }
        })
        row.addView(control("").apply {
            showHoverMode(this)
            setOnClickListener {
                hoverMode = !hoverMode
                showHoverMode(this)
                onHoverModeChanged(hoverMode)
            }
        })
        row.addView(control("Keyboard").apply { setOnClickListener { onToggleKeyboard() } })
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    private fun control(label: String) = Button(context).apply {
        text = label
        isAllCaps = false
    }

    private fun showHoverMode(button: Button) {
        button.text = if (hoverMode) "Hover: on" else "Hover: off"
        button.setBackgroundColor(if (hoverMode) Color.rgb(46, 125, 50) else Color.DKGRAY)
        button.setTextColor(Color.WHITE)
    }
}
