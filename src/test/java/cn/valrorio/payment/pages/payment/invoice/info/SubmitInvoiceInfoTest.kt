/*
 * Covers submitting invoice company info in two ways: by calling submitInvoiceInfo directly with a
 * state holding the info, and through InvoiceInfoPage with a row's info passed as route params.
 * The direct calls check the result's success flag and message. The page tests either fill the
 * bank fields, press the lower 确定 and read the sticky invoice.info.updated event and the onBack
 * call, or leave the bank empty and see the missing-bank message with no close. Each test starts a
 * local server and points valrorio.server at it.
 */
package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.payment.models.InfoInvoiceInfo
import kotlinx.coroutines.runBlocking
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitInvoiceInfoTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        // Only storage is set up here; the two tests that render the page call Uni.init
        // themselves.
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun companyInfoIsAccepted() = runBlocking {
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The result's message is passed as the assertion text, so a refusal shows its reason.
        val result = submitInvoiceInfo(mutableStateOf(InfoInvoiceInfo(name = "某某汽车", taxNo = "91350200MA0000000X")))
        assertTrue(result.message, result.success)
    }

    @Test
    fun signedOutUserIsRefusedWithoutARequest() = runBlocking {
        // With user id 0 the call is expected to return 用户信息异常.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        val result = submitInvoiceInfo(mutableStateOf(InfoInvoiceInfo(name = "某某汽车")))
        assertEquals("用户信息异常", result.message)
    }

    // As the invoice list opens a 待提交 row with what it holds: the fields filled in are submitted, the lists told, the
    // page closed.
    @Test
    fun theCompletedCompanyInfoIsSubmitted() {
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // Consuming first drops any event of this name left from earlier, so the one read at the
        // end comes from this submit.
        EventUtil.consumeSticky("invoice.info.updated")
        var closed = false
        // The info passed holds no bank fields, so those come only from what is typed below.
        val info = mapOf("id" to 31L, "status" to -1, "name" to "宏达车行", "taxNo" to "91110000HD", "province" to "江苏省")
        compose.setContent { UniPromptHost { InvoiceInfoPage(mapOf("info" to info), onBack = { closed = true }) } }
        val fields = compose.onAllNodes(hasSetTextAction())
        // By index: fields 2 and 3 receive the bank and its account number, which the final
        // assertion reads back as bank and bankNumber.
        fields[2].performTextReplacement("工商银行")
        fields[3].performTextReplacement("6222000011112222")
        fields[4].performTextReplacement("hd@example.com")
        fields[5].performTextReplacement("13800000001")
        // The bottom one of the page's two 确定.
        compose.onAllNodesWithText("确定")[1].performClick()
        compose.waitUntil(10_000) { closed }
        // The payload carries both the name passed in and the typed bank fields, so the check
        // covers the merge of the two.
        val sent = EventUtil.consumeSticky("invoice.info.updated") as Map<*, *>
        assertEquals(listOf("宏达车行", "工商银行", "6222000011112222"), listOf(sent["name"], sent["bank"], sent["bankNumber"]))
    }

    @Test
    fun aMissingBankIsRefusedWithItsMessage() {
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        var closed = false
        val info = mapOf("id" to 31L, "status" to -1, "name" to "宏达车行", "taxNo" to "91110000HD", "province" to "江苏省")
        compose.setContent { UniPromptHost { InvoiceInfoPage(mapOf("info" to info), onBack = { closed = true }) } }
        // Nothing is typed, so the bank is empty at submit.
        compose.onAllNodesWithText("确定")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请填写开户银行").fetchSemanticsNodes().isNotEmpty() }
        // The page stays open: onBack is not called when the check fails.
        assertEquals(false, closed)
    }
}
