package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 全国批发 → 我的发布: a search word typed and not yet submitted does not filter the next page the list end loads. */
@RunWith(RobolectricTestRunner::class)
class PublishedSearchTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    /** 45 cars published (three pages): with 宝马 typed (not searched), scrolling to the end still brings the last page's cars. */
    @Test
    fun anUnsubmittedWordDoesNotFilterTheNextPage() {
        start.openMainPage(PHONE) { userId ->
            // Listed newest first: 第01台 is the last car of the third page.
            (1..45).forEach { n ->
                getHttpManager().post<Map<String, Any?>>("wholesale/add/publishedCar",
                    mapOf("userId" to userId, "carSystem" to "奥迪 A6L 第%02d台".format(n), "wholesalePrice" to "20"))
            }
        }
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("全国批发")
        start.tap("全国批发")
        start.waitFor("我的发布")
        start.tap("我的发布")
        start.waitFor("奥迪 A6L 第45台", substring = true)
        // The wholesale page's own search bar is still there under this page's (the later one).
        compose.onAllNodes(hasSetTextAction() and hasText("快速搜索车辆")).onLast().performTextInput("宝马")
        val list = hasScrollToIndexAction() and hasAnyDescendant(hasText("奥迪 A6L", substring = true))
        var found = false
        repeat(40) {
            if (!found) {
                compose.onNode(list).performTouchInput { swipeUp() }
                compose.waitForIdle()
                compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
                found = start.shown("奥迪 A6L 第01台", substring = true)
            }
        }
        assertTrue(found)
    }
}

private const val PHONE = "13800007702"
