/*
 * Keeps one ProController per activity in a concurrent map and a revision counter held in Compose
 * int state. The call order matters: install must run before show or guard can open anything, and
 * release drops the entry. guard runs an action only when ProPurchase reports active(), and
 * otherwise shows a toast and calls show.
 */
package store.tastyplay.clientday

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Compose state, so composables reading revision recompose when the setter changes it.
     */
    private val revisionState = mutableIntStateOf(0)
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    var revision: Int
        get() = revisionState.intValue
        set(value) {
            revisionState.intValue = value
        }

    fun install(activity: ComponentActivity) {
        // A repeated install for the same activity keeps the existing controller.
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // Does nothing if install was never called or release already ran.
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // A new ProPurchase is built on each call, so the check reflects its current answer.
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
