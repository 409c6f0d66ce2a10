// Stand-in for the Godot engine's host activity, which with its native libraries cannot run here.
// It shows the app's layout godot_app_layout and puts a GodotFragment into its container; no engine runs.
package org.godotengine.godot

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

open class GodotActivity : FragmentActivity() {

    var godotFragment: GodotFragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(resources.getIdentifier("godot_app_layout", "layout", packageName))
        val container = resources.getIdentifier("godot_fragment_container", "id", packageName)
        godotFragment = supportFragmentManager.findFragmentById(container) as? GodotFragment
            ?: GodotFragment().also { supportFragmentManager.beginTransaction().add(container, it).commit() }
    }

    /** The arguments the engine starts with. */
    open fun getCommandLine(): List<String> = emptyList()
}
