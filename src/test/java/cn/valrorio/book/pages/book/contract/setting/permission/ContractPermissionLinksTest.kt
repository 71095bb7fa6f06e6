package cn.valrorio.book.pages.book.contract.setting.permission

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 合同 on the book page, 发起合同, a type: a user who has not authenticated is sent to 电子合同设置, whose 默认合同 holds each
 * type's 使用权限; there a member not yet verified cannot be turned on: the member's real-name link is copied instead, and
 * 重新授权 opens the account's authorization link.
 */
@RunWith(RobolectricTestRunner::class)
class ContractPermissionLinksTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private var bookId = 0L
    private var memberId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The book's manager (the user) with a member 小李 not yet verified, on the type's 使用权限 page. */
    private fun openPermissionPage(phone: String, member: String) {
        start.openMainPage(phone) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            memberId = start.signIn(member)
            http.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId, "name" to "小李",
                "phone" to member, "role" to "员工", "roleId" to 0, "roleName" to "员工"))
            // The book's own template of the type, which 默认合同 lists once it has loaded.
            http.post<Map<String, Any?>>("contract/add/contractTemplate", mapOf("userId" to userId, "bookId" to bookId, "type" to "销售合同",
                "name" to "二手车行销售合同", "version" to "个人版"))
        }
        start.closeBookPrompts()
        start.tap("合同")
        start.waitFor("发起合同")
        start.tap("发起合同")
        start.waitFor("车辆销售合同")
        start.tap("车辆销售合同")
        start.waitFor("去认证")
        start.tap("去认证")
        start.waitFor("默认合同")
        start.tap("默认合同")
        // The type is chosen on 设置使用合同.
        start.waitFor("设置使用合同")
        start.tap("销售合同")
        // Its rows are pressed once it has loaded (the loading prompt covers it meanwhile).
        start.waitFor("二手车行销售合同")
        compose.onAllNodes(hasText("销售合同（", substring = true))[0].performClick()
        start.waitFor("销售合同使用权限")
        start.waitFor("员工  未实名 无法使用")
    }

    @Test
    fun anUnverifiedMembersLinkIsCopiedAndTheAccountIsAuthorizedAnew() {
        openPermissionPage(PHONE, MEMBER)
        start.tap("未开通")
        start.waitFor("复制实名链接")
        start.tap("复制实名链接")
        start.waitFor("实名链接已复制", substring = true)
        val clipboard = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().endsWith("contract/personalAuth?userId=$memberId"))
        assertTrue(start.shown("未开通"))
        start.tap("重新授权")
        start.waitFor("去授权")
        start.tap("去授权")
        start.waitFor("授权")
        // The web page is given the server's link (its content can't load here).
        val window = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first().window
        compose.waitForIdle()
        compose.waitUntil(20_000) { webView(window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        assertTrue(shadowOf(webView(window.decorView)).lastLoadedUrl.contains("contract/auth?userId=${start.userId}&"))
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}

private const val PHONE = "13800000333"
private const val MEMBER = "13800000334"
