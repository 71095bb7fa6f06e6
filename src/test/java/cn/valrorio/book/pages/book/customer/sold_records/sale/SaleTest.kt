/*
 * Tests the Sale page for one income item of a sold record, against a LocalServer with canned
 * replies for adding, deleting and approving an item. openPage renders the page with book 5,
 * customer 3, sold record 9, an isAdd flag and a sale map. Each test taps through to one server
 * call, waits for onBack to fire once, and decrypts the captured body to check the ids that were
 * sent. setUp sets user 7, who is the owner in the delete case and the listed approver in the
 * approval case.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import java.net.URLDecoder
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
class SaleTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        server.replies["/customer/sold/addSale"] = 200 to """{"code":200,"data":88}"""
        server.replies["/customer/sold/deleteSale"] = 200 to """{"code":200}"""
        server.replies["/customer/sold/handleAppr"] = 200 to """{"code":200,"data":{"saleId":12,"recheck":false}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Any activity left on Uni by an earlier test is dropped here.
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

    private fun openPage(sale: Map<String, Any?>, isAdd: Boolean, onBack: () -> Unit) {
        val params = mapOf<String, Any?>("book" to mapOf("bookId" to 5L), "cstId" to 3L, "soldId" to 9L, "isAdd" to isAdd, "sale" to sale)
        compose.setContent { UniPromptHost { Sale(params = params, onBack = onBack) } }
        // waitForIdle lets the first composition settle before a test looks for buttons.
        compose.waitForIdle()
    }

    @Test
    fun aNewIncomeItemOfASavedSoldRecordIsSentAndThePageCloses() {
        var backs = 0
        openPage(mapOf("name" to "装潢", "price" to "100", "count" to "2", "allMoney" to mapOf("value" to "200")), isAdd = true) { backs++ }
        compose.onNodeWithText("保存").performClick()
        // The wait is wrapped in runCatching so that a timeout falls through to the assertion
        // below, whose message lists the add hits and the toast, modal and loading state seen.
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        val prompt = Uni.promptState.value
        assertEquals("sent=${server.hits("/customer/sold/addSale")} toast=${prompt.toast?.title} modal=${prompt.modal?.content} loading=${prompt.loading}", 1, backs)
        val body = sentJson("/customer/sold/addSale")
        assertTrue(body, body.contains("\"soldId\":9") && body.contains("\"cstId\":3") && body.contains("\"name\":\"装潢\""))
    }

    @Test
    fun aSavedIncomeItemIsDeletedAfterConfirming() {
        var backs = 0
        // ownerId "7" matches the runtime user set in setUp. Together with a saleId and isAdd
        // false, this is the saved-item case in which the test expects 删除 to be shown.
        openPage(mapOf("saleId" to 12L, "ownerId" to "7", "name" to "装潢", "allMoney" to mapOf("value" to "200")), isAdd = false) { backs++ }
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定删除装潢吗？").assertExists()
        compose.onNodeWithText("确定").performClick()
        // The modal reports its result only after its closing animation.
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        assertEquals("toast=${Uni.promptState.value.toast?.title}", 1, backs)
        val body = sentJson("/customer/sold/deleteSale")
        assertTrue(body, body.contains("\"saleId\":12") && body.contains("\"soldId\":9"))
    }

    @Test
    fun theApproverOfAPendingIncomeItemAgreesAndThePageCloses() {
        // Flow 3 lists user 7 at level 1 and matches the approval's flowId, so the runtime user is
        // this item's approver, while the owner is 8.
        server.replies["/apprflow/getFlows"] = 200 to """{"code":200,"data":[{"id":3,"flowId":3,"flowName":"收入审批","level1":{"persons":[{"userId":"7"}]}}]}"""
        var backs = 0
        val approval = mapOf("status" to "待审批", "flowId" to 3L, "recheckStep" to 1)
        openPage(mapOf("saleId" to 12L, "ownerId" to "8", "name" to "装潢", "allMoney" to mapOf("value" to "200"), "approval" to approval), isAdd = false) { backs++ }
        // 同意 depends on the flows request, so it is waited for rather than expected right after
        // idle.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("同意")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定同意吗？").assertExists()
        compose.onNodeWithText("确定").performClick()
        // As in the delete case, the clock is moved past the modal's closing so that its result is
        // delivered.
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        assertEquals("toast=${Uni.promptState.value.toast?.title}", 1, backs)
        val body = sentJson("/customer/sold/handleAppr")
        // The body must carry 同意 as the result and name sold record 9.
        assertTrue(body, body.contains("\"result\":\"同意\"") && body.contains("\"soldId\":9"))
    }
}
