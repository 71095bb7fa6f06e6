/*
 * Checks the reason step of account deletion on UcenterUinfoLogoutReasonPage, with no server.
 * setUp renders the page for both tests and records any navigation as a route and params pair in
 * opened. One test picks a listed reason, confirms the warning modal and expects navigation with
 * that reason. The other picks the free-text reason, leaves it blank and expects a toast, no modal
 * and no navigation. tearDown closes any modal and toast.
 */
package cn.valrorio.user.pages.user.uinfo.logout.reason

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.After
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
class ReasonPageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Stays null unless the page calls onNavigate, so a null value at the end means nothing was
     * opened.
     */
    private var opened: Pair<String, Map<String, Any>>? = null

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Content is set in setUp, so each test starts from a freshly rendered page.
        compose.setContent { UcenterUinfoLogoutReasonPage(emptyMap(), onNavigate = { r, p -> opened = r to p }) }
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideToast()
    }

    // As the logout notice opens it: the reason picked, once the warning is confirmed, goes to the delete page.
    @Test
    fun thePickedReasonGoesToTheDeletePage() {
        compose.onNodeWithText("这是多余的账号").performClick()
        compose.onNodeWithText("下一步").performClick()
        // The 强烈提醒 modal comes before navigation, and opened is only checked after it is
        // confirmed.
        compose.waitUntil(5_000) { Uni.promptState.value.modal?.title == "强烈提醒" }
        Uni.finishModal(UniShowModalResult(confirm = true))
        // The params must be exactly the reason map, with the picked text under reason.
        assertEquals("pages/user/uinfo/logout/delete/delete" to mapOf("reason" to "这是多余的账号"), opened)
    }

    // The other reason, left blank, is refused with its message and goes nowhere.
    @Test
    fun aBlankOtherReasonIsRefused() {
        compose.onNodeWithText("其他（请注明原因）").performClick()
        // performScrollTo brings 下一步 into its scroll container's view before clicking, so the
        // click lands on it.
        compose.onNodeWithText("下一步").performScrollTo().performClick()
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "请填写注销原因" }
        assertEquals(null, Uni.promptState.value.modal)
        // Both the modal and opened must stay null, so the blank reason is refused before the
        // warning step.
        assertEquals(null, opened)
    }
}
