/*
 * Runs the whole app through LauncherStart and reaches the 外观颜色 multi-selector by way of 发现, 同行求购
 * and 发布求购. It then checks a layout rule: once the list is swiped to its end, the last 其他 must end
 * at or above the top of the last 确定 node. openMainPage takes the phone number in PHONE and a
 * block run with the new user's id. Here that block marks the user's VIP as 已开通 and posts to
 * contract/get/personalAuth2Url with free set.
 */
package cn.valrorio.book.pages.book.common.muti_selector

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** 发现 → 同行求购 → 发布求购 → 外观颜色: the list swiped to its end shows its last colour above the 确定 bar. */
@RunWith(RobolectricTestRunner::class)
class MutiSelectorLastRowTest {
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

    @Test
    fun theLastColourIsNotHiddenUnderTheButton() {
        // A verified user (an open VIP's free personal auth), as the market's 发布求购 asks.
        start.openMainPage(PHONE) { userId ->
            start.server.setVipStatus(userId, "已开通")
            getHttpManager().post<Map<String, Any?>>("contract/get/personalAuth2Url", mapOf("userId" to userId, "free" to true))
        }
        // Requiring both the content description and a click action picks the tab itself rather
        // than any other node labelled 发现.
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("同行求购")
        compose.onAllNodes(hasText("同行求购"))[0].performScrollTo().performClick()
        start.waitFor("发布求购")
        start.tap("发布求购")
        start.waitFor("外观颜色")
        start.tap("外观颜色")
        start.waitFor("其他")
        // The scrollable list is found by its 其他 descendant rather than by position, and it is
        // swiped up three times to carry it to its end.
        repeat(3) { compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("其他"))).performTouchInput { swipeUp() } }
        compose.waitForIdle()
        val last = compose.onAllNodesWithText("其他", useUnmergedTree = true).onLast().getBoundsInRoot()
        val button = compose.onAllNodesWithText("确定", useUnmergedTree = true).onLast().getBoundsInRoot()
        // Both bounds are in root coordinates, so the two edges compare directly; edges that touch
        // still pass.
        assertTrue("其他 ends at ${last.bottom}, the bar starts above ${button.top}", last.bottom <= button.top)
    }
}

private const val PHONE = "13800007301"
