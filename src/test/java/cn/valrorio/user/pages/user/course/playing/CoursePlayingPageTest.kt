/*
 * Opens the playing page with a tutorial id and checks its title. It also checks the video URI
 * handed to the Android VideoView inside the Compose tree, read through the Robolectric shadow
 * because playback does not run. The root view is captured during composition and searched once
 * the UI is idle.
 */
package cn.valrorio.user.pages.user.course.playing

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoursePlayingPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // As the router opens it with a tutorial video's id: its title, and its video handed to the player (the frames
    // themselves cannot play here).
    @Test
    fun theBookVideoIsHandedToThePlayer() {
        lateinit var root: View
        compose.setContent {
            // LocalView gives the Android view hosting the composition, from which the VideoView
            // is searched.
            root = LocalView.current
            CoursePlayingPage(mapOf("id" to 18L))
        }
        compose.onNodeWithText("账本视频教程").assertExists()
        // runOnIdle waits until composition has settled so the player view exists; !! fails the
        // test if none is found.
        val player = compose.runOnIdle { videoViewIn(root)!! }
        assertEquals("https://download.tutorials.example/app/video/book.mov", shadowOf(player).videoURIString)
    }

    /**
     * Depth-first search that returns the first VideoView found, visiting each ViewGroup's
     * children in order. It returns null if the tree holds none.
     */
    private fun videoViewIn(view: View): VideoView? = when (view) {
        is VideoView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { videoViewIn(view.getChildAt(it)) }
        else -> null
    }
}
