/*
 * Checks saving a sales contract's approval setting. It uses a LocalServer whose canned replies
 * and recorded bodies stand in for the backend. openPage composes the page for book 5 as a 管理员 who
 * manages contracts, with a given set of three approvers. sentJson URL-decodes and decrypts what
 * the page posted. One test saves three approvers and expects the page to close. The other leaves
 * one out and expects a toast and no request.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.SecurityService
import java.net.URLDecoder
import cn.valrorio.core.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApprovalSaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        // The save path answers with code 200, so the page treats the save as done.
        server.replies["/contract/set/contractApprovalSetting"] = 200 to """{"code":200}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // No activity is attached, so Uni's prompts live only in promptState, where the toast is
        // read.
        Uni.currentActivity = null
        // Uni is one object for the whole run: a modal or toast left by another test is cleared.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideToast()
        Uni.hideLoading()
        // The runtime user is set to 7, but teardown does not restore it.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    /**
     * The book map grants the 管理员 role and manageContract true. The approval map is passed in as
     * given, so each test picks its approvers.
     */
    private fun openPage(approval: Map<String, Any>, onBack: () -> Unit = {}) {
        val params = mapOf(
            "type" to "销售合同",
            "version" to "个人版",
            "book" to mapOf("bookId" to 5L, "bookRole" to "管理员", "manageContract" to true),
            "approval" to approval,
        )
        compose.setContent { UniPromptHost { BookContractSettingApprovalApprovalPage(params = params, onBack = onBack) } }
        compose.waitForIdle()
    }

    private fun person(id: Long, name: String) = mapOf("userId" to id, "name" to name)

    @Test
    fun threeApproversAreSavedAndThePageCloses() {
        // Counts onBack calls, so the test can check that the page closed exactly once.
        var backs = 0
        openPage(mapOf("person1" to person(1L, "甲"), "person2" to person(2L, "乙"), "person3" to person(3L, "丙"))) { backs++ }
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitUntil(20_000) { backs == 1 }
        val body = sentJson("/contract/set/contractApprovalSetting")
        // The body must carry the 开启 state, approver 2's id under person2 and bookId 5. Passing
        // body as the message prints it if the check fails.
        assertTrue(body, body.contains("开启") && body.contains("\"person2\":2") && body.contains("\"bookId\":5"))
    }

    @Test
    fun aMissingApproverIsNotSaved() {
        // person2 has userId 0 and an empty name, which the page treats as no approver set.
        openPage(mapOf("person1" to person(1L, "甲"), "person2" to person(0L, ""), "person3" to person(3L, "丙")))
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitForIdle()
        // The toast is read straight from Uni.promptState, since no activity shows it.
        assertEquals("请先设置审批人", Uni.promptState.value.toast?.title)
        // hits counts requests to the path, and zero shows that validation stopped the save before
        // anything was sent.
        assertEquals(0, server.hits("/contract/set/contractApprovalSetting"))
    }
}
