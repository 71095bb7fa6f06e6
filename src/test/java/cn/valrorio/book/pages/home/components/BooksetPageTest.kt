package cn.valrorio.book.pages.home.components

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A finance book of 小企业会计准则 holding a voucher of this month, opened from the books drawer: its page's 财会指标 show
 * the month's 利润表 lines and the subjects' balances the voucher leaves.
 */
@RunWith(RobolectricTestRunner::class)
class BooksetPageTest {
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
    fun theIndicatorsAreThoseOfTheMonthsVouchers() {
        // The voucher is of today, and the page opens on the book's latest month, this one.
        waitOutMonthEnd()
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val made = http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
            val bsId = (made["data"] as JSONObject).getJSONArray("booksets").getJSONObject(0).getLong("bsId")
            // Sold for cash, paid the office's costs from the bank, a car bought on credit.
            val jours = listOf(Triple("1001", "100", ""), Triple("5001", "", "100"), Triple("5602", "30", ""), Triple("1002", "", "30"),
                Triple("1405", "45", ""), Triple("2202", "", "45")).map { (code, jie, dai) -> mapOf("code" to code, "jie" to jie, "dai" to dai) }
            http.post<Map<String, Any?>>("finance/voucher/add", mapOf("uid" to userId, "bsId" to bsId, "type" to "记", "num" to 1,
                "date" to LocalDate.now().toString(), "summary" to "销售", "jours" to jours))
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        val shown = listOf("利润总额" to "70.00", "现金" to "100.00", "银行存款" to "-30.00", "存货" to "45.00", "应收账款" to "0.00",
            "应付账款" to "45.00", "主营业务收入" to "100.00", "销售费用" to "0.00", "管理费用" to "30.00")
        compose.waitUntil(20_000) {
            shown.all { (title, value) -> compose.onAllNodes(hasText(title) and hasText(value)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private companion object {
        const val PHONE = "13800005602"
    }
}
