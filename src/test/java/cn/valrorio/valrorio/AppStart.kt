/*
 * Drives the app from launch. A StandInServer is started and its base URL put in valrorio.server,
 * then the launcher activity is started through ActivityScenario. The test clicks through consent,
 * phone and code entry and login, saving a screenshot through save after each screen. The empty
 * compose rule sets no content itself; it acts on the compose hierarchy of the launched activity.
 * The finally block stops the server and clears the property even if a wait times out or a click
 * fails.
 */
package cn.valrorio.valrorio

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import java.io.File

/**
 * Starts the app as Android does: Robolectric creates the manifest's application (Entry) and
 * launches its launcher activity (MainActivity), with the server stand-in on this machine. The
 * screens follow the app's own flow (privacy consent, code login, main page) and each one is
 * written to target/app-start-<n>-<screen>.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * createEmptyComposeRule leaves content to the launched activity, so the finders see the app's
     * own screens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The launch intent comes from the package manager for this package; the !! fails the
            // test if none is declared.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // use closes the scenario when the block ends, before the finally block stops the
            // server.
            ActivityScenario.launch<Activity>(launch).use { scenario ->
                compose.waitForIdle()
                // onActivity runs save with the live activity on the main thread.
                scenario.onActivity { save(it, "1-privacy") }

                compose.onNodeWithText("同意").performClick()
                // The login screen is taken as ready once at least two text fields exist: index 0
                // for the phone and index 1 for the code.
                compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
                scenario.onActivity { save(it, "2-login") }

                val phone = "13800000000"
                compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
                compose.onNodeWithText("获取验证码").performClick()
                // The code is only typed in once the server has issued one for this phone.
                compose.waitUntil(20_000) { server.codeFor(phone) != null }
                compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor(phone))
                // The agreement text is clicked before 登录 so that login goes ahead.
                compose.onNodeWithText("我已阅读并同意").performClick()
                compose.onNodeWithText("登录").performClick()
                // Seeing 我的 marks the main page as reached.
                compose.waitUntil(20_000) { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
                compose.waitForIdle()
                scenario.onActivity { save(it, "3-main") }
            }
        } finally {
            server.stop()
            System.clearProperty("valrorio.server")
        }
    }

    /** Draws the activity's decor view, and a dialog's window over it, into a bitmap and writes it as PNG under target/. */
    private fun save(activity: Activity, screen: String) {
        val view: View = activity.window.decorView
        // Width and height are raised to at least 1, because Bitmap.createBitmap throws on a zero
        // size, which can happen before layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // More than one compose root means another window, such as a dialog, is showing over the
        // activity.
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        if (roots.size > 1) {
            val top = compose.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
            // The last root's image is drawn centred. For example, a 1080 px wide screen and an
            // 800 px wide dialog give x = (1080 - 800) / 2 = 140.
            canvas.drawBitmap(top, ((bitmap.width - top.width) / 2).toFloat(), ((bitmap.height - top.height) / 2).toFloat(), null)
        }
        // The screen name goes into the file name, for example target/app-start-1-privacy.png, and
        // the parent directory is created if missing.
        val file = File("target/app-start-$screen.png")
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: ${file.absolutePath}")
    }
}
