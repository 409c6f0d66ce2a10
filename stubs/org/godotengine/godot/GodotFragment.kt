// Stand-in for the Godot engine's fragment: its view takes the place of the engine's render surface.
// A focusable plain view that shows the host's command line and receives the events sent to it.
package org.godotengine.godot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class GodotFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = (activity as? GodotActivity)?.getCommandLine()?.joinToString(" ")
            isFocusable = true
            isFocusableInTouchMode = true
        }
}
