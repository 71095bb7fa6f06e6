package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 查看凭证 of a finance book holding 21 vouchers of this month lists the first 20; one of them opened and deleted (删除)
 * leaves the list, and scrolling to its end then brings the 21st, the one that the server's first page now holds.
 */
@RunWith(RobolectricTestRunner::class)
class VouchersDeleteThenLoadMoreTest {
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

    /** Waits until the page's loading cover is gone (it takes taps). */
    private fun settled() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    @Test
    fun theVoucherAfterTheFirstPageIsListedWhenOneOfThePageIsDeleted() {
        // The vouchers are of today, and 查看凭证 opens on the book's latest month, this one.
        waitOutMonthEnd()
        val today = LocalDate.now().toString()
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val made = http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
            val bsId = (made["data"] as JSONObject).getJSONArray("booksets").getJSONObject(0).getLong("bsId")
            (1..21).forEach { num ->
                val amount = num.toString()
                val jours = listOf(mapOf("code" to "1001", "jie" to amount, "dai" to ""), mapOf("code" to "5001", "jie" to "", "dai" to amount))
                http.post<Map<String, Any?>>("finance/voucher/add", mapOf("uid" to userId, "bsId" to bsId, "type" to "记", "num" to num,
                    "date" to today, "summary" to "销售", "jours" to jours, "jie" to amount, "dai" to amount, "total" to amount))
            }
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("新增凭证")
        settled()
        start.tap("查看凭证")
        start.waitFor("$today 记_1")
        settled()
        // The first page: 记_1 to 记_20.
        assertTrue(!start.shown("$today 记_21"))

        // 记_1 opened and deleted; its page goes back to the list, which drops it.
        start.waitOutTheRouter()
        start.tap("$today 记_1")
        start.waitFor("删除")
        settled()
        start.tap("删除")
        start.waitFor("确定删除该凭证？")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { start.shown("$today 记_2") && !start.shown("$today 记_1") }
        settled()

        // Scrolled to its end, the list loads on: 记_21 comes.
        for (swipe in 1..40) {
            if (start.shown("$today 记_21") || start.shown("-- 没有更多了 --")) break
            compose.onAllNodes(hasScrollAction()).onLast().performTouchInput { swipeUp() }
            compose.waitForIdle()
        }
        compose.waitUntil(20_000) { start.shown("$today 记_21") || start.shown("-- 没有更多了 --") }
        settled()
        assertTrue(start.shown("$today 记_21"))
    }

    private companion object {
        const val PHONE = "13800004311"
    }
}
