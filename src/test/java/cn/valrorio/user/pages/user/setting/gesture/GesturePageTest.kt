/*
 * Draws a pattern on GesturePage twice and checks the result in local storage, with no server. The
 * dots are taken by index from the clickable nodes left by the text filter, in tree order. After
 * each drawing the test presses 确认, and the second drawing repeats the first. The page is then
 * expected to show 设置成功 and call onBack, and the pattern is read back as JSON text stored under
 * gesture0.
 */
package cn.valrorio.user.pages.user.setting.gesture

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GesturePageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // As the router opens it: a pattern drawn twice the same is the stored gesture password, and the page closes.
    @Test
    fun aPatternDrawnTwiceIsStored() {
        var left = false
        compose.setContent { GesturePage(emptyMap(), onBack = { left = true }) }
        val dots = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))
        repeat(2) {
            // Indexes 0, 4 and 8 are the first, fifth and ninth dot. The stored password holds
            // them as 1, 5, 9, so it counts dots from one.
            listOf(0, 4, 8).forEach { dots[it].performClick() }
            compose.onNodeWithText("确认").performClick()
        }
        compose.onNodeWithText("设置成功").assertExists()
        // onBack may run after a delay, so the test polls for it rather than asserting at once.
        compose.waitUntil(5_000) { left }
        val stored = StorageUtil.getInstance().getSync("gesture0", "").toString()
        // Matching substrings means key order and other fields in the stored JSON do not affect
        // the check.
        assertEquals(true, stored.contains("\"password\":[1,5,9]") && stored.contains("\"gesture\":true"))
    }
}
