/*
 * Exercises voiding an invoice from the select list page against a LocalServer, which records each
 * request body by path and answers cancelFapiao with code 200. openPage builds the page params
 * from one invoice and a book whose cancelFp flag each test chooses, renders the page and waits
 * for its void button. With cancelFp true, the test goes through two confirmations and expects one
 * onBack call plus a decrypted body naming invoice 41 and book 5. With cancelFp false, it expects
 * the no-permission notice and no request at all.
 */
package cn.valrorio.book.pages.book.fapiao.select

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class FapiaoSelectListTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer
    /**
     * id 41 is checked in the decrypted body, and type 0 matches the type param openPage passes.
     */
    private val invoice = mapOf("id" to 41L, "type" to 0, "iNo" to "0001", "controlCode" to "cc", "amount" to 10.0)

    @Before
    fun setUp() {
        server = LocalServer()
        // The reply is registered before any page renders, so the void request gets code 200.
        server.replies["/book/fapiao/cancelFapiao"] = 200 to """{"code":200}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Any activity a previous test left on Uni is dropped.
        Uni.currentActivity = null
        // Uni is one object for the whole run: a modal or toast left by another test is cleared.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideToast()
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    /**
     * The two tests flip cancelFp in the book map. onBack defaults to a no-op for the test that
     * never expects the page to close.
     */
    private fun openPage(cancelFp: Boolean, onBack: () -> Unit = {}) {
        val params = mapOf<String, Any?>("list" to listOf(invoice), "type" to 0, "book" to mapOf("bookId" to 5L, "cancelFp" to cancelFp))
        compose.setContent { UniPromptHost { BookFapiaoSelectListPage(params = params, onBack = onBack) } }
        // openPage returns only once the void button is on screen, so each test can tap it
        // straight away.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("作废收购发票")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun voidingTheShownInvoiceAfterBothConfirmationsClosesThePage() {
        // onBack calls are counted so the assert can tell one close apart from none or two.
        var backs = 0
        openPage(cancelFp = true) { backs++ }
        compose.onNodeWithText("作废收购发票").performClick()
        compose.waitForIdle()
        // This tap answers the first confirmation; the second prompt is checked next.
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("您确定需要作废此发票？").assertExists()
        compose.onNodeWithText("确定").performClick()
        // The modal reports its result only after its closing animation.
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
        // runCatching lets a timeout fall through to the assert. The assert message then reports
        // hits, toast, modal and loading state instead of a bare timeout.
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        val prompt = Uni.promptState.value
        assertEquals("sent=${server.hits("/book/fapiao/cancelFapiao")} toast=${prompt.toast?.title} modal=${prompt.modal?.content} loading=${prompt.loading}", 1, backs)
        val body = sentJson("/book/fapiao/cancelFapiao")
        // The body must name both the invoice id and the book id.
        assertTrue(body, body.contains("\"id\":41") && body.contains("\"bookId\":5"))
    }

    @Test
    fun withoutTheVoidPermissionNothingIsSent() {
        openPage(cancelFp = false)
        compose.onNodeWithText("作废收购发票").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("您暂无权限作废或红冲发票，请联系账本管理员开通权限").assertExists()
        // Zero hits show that the permission check stops the request before it is sent.
        assertEquals(0, server.hits("/book/fapiao/cancelFapiao"))
    }
}
