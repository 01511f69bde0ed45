package store.tastyplay.clientday

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Teal = Color(0xFF1F7A6D)
val Ink = Color(0xFF17323D)
val Paper = Color(0xFFF7F5F0)
val Red = Color(0xFFB3261E)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ProController registers its activity-result launchers here, before the activity starts.
        ProUi.install(this)
        setContent(content = ComposableSingletonsMainActivity.proShellContent)
    }
}

/**
 * The outermost layer of the app's content, outside its MaterialTheme.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    content()
}
