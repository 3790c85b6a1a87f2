// Stand-in host for local runs: starts the stand-in server, then the real app (RahadataApp + MainActivity)
// inside Robolectric, and saves what the screen shows as PNGs under target/.
// Run: bash scripts/start.sh [email password]
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dorsanex.rahadata.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Server
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val ui = createEmptyComposeRule(effectContext = kotlinx.coroutines.Dispatchers.Main.immediate)

    @Test fun run() {
        Server.start(); Server.pointApp()
        // Robolectric runs no manifest providers: start Firebase's as Android would.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dorsanex.rahadata.firebaseinitprovider")
        println("stand-in server at ${Server.origin}")
        val app = ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
        shot(app, "login")
        val email = System.getProperty("email") ?: return
        ui.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        ui.onAllNodes(hasSetTextAction())[1].performTextInput(System.getProperty("password") ?: "")
        ui.onNode(hasText("ورود") and hasClickAction()).performClick()
        ui.waitUntil(60_000) { ui.onAllNodes(hasText("گفتگوها")).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(1500); ui.waitForIdle()
        shot(app, "home")
    }

    private fun shot(app: ActivityScenario<MainActivity>, name: String) = app.onActivity {
        val v = it.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target").mkdirs()
        File("target/screen-$name.png").outputStream().use { o -> b.compress(Bitmap.CompressFormat.PNG, 100, o) }
        println("saved target/screen-$name.png")
    }
}
