/*
 * Drives the app from 消息 to a contract's car. The seed block creates a book, then a bill for the
 * car with plate 京A12345. It adds a step 11 contract tied to that bill and a ContractValid message
 * pointing at all three. The test opens the message, follows its >> link to the contract preview
 * and taps 查看车辆. It then expects the car page for that bill.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 消息 → a book's notice that a contract took effect → the contract's preview, whose 查看车辆 opens the contract's car. */
@RunWith(RobolectricTestRunner::class)
class ContractPreviewNavTest {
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
    fun viewCarOpensTheContractsCar() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            // The plate 京A12345 is checked on the final page, so it identifies the bill's car.
            val bill = http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "carNum" to "京A12345"))
            val billId = (bill["data"] as JSONObject).getLong("billId")
            // The contract carries billId, which is what links 查看车辆 to this car.
            val contract = http.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to userId, "bookId" to bookId,
                "billId" to billId, "name" to "宝马销售合同", "step" to 11, "contractNum" to "HT001"))
            val contractId = (contract["data"] as JSONObject).getLong("contractId")
            // The message holds contractId, bookId and billId, so its link can open the right
            // contract.
            http.post<Map<String, Any?>>("v2/msg/add", mapOf("userId" to userId, "type" to "账本", "title" to "账本消息",
                "content" to "宝马销售合同已生效", "messageType" to "ContractValid", "contractId" to contractId, "bookId" to bookId,
                "billId" to billId, "date" to "2026-01-02 10:00:00", "count" to 0))
        }
        start.closeBookPrompts()
        // The 消息 entry is matched by content description plus click action, so a bare label with
        // the same text is not tapped.
        compose.onNode(hasContentDescription("消息") and hasClickAction()).performClick()
        start.waitFor("宝马销售合同已生效")
        start.tap("宝马销售合同已生效")
        // The text with the >> suffix is a separate node from the one just tapped; it is the link
        // to the preview.
        start.waitFor("宝马销售合同已生效>>")
        start.tap("宝马销售合同已生效>>")
        start.waitFor("查看车辆")
        start.tap("查看车辆")
        // The car's page, with the contract's car.
        start.waitFor("记成本")
        start.waitFor("京A12345")
    }
}

/**
 * A phone number of its own keeps this test's user apart from other tests.
 */
private const val PHONE = "13800007502"
