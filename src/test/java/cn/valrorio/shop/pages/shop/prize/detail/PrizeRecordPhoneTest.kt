package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.prize.prize.PrizePageTabCache
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 店铺活动's 活动记录 and a wheel's details: a winner's mobile number shows masked, 138****5678, never in full. */
@RunWith(RobolectricTestRunner::class)
class PrizeRecordPhoneTest {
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
    fun tearDown() {
        start.close()
        // The prize page opens again on the tab last shown (kept for the process): the next class finds its first tab.
        PrizePageTabCache.set(0)
    }

    @Test
    fun aWinnersMobileNumberShowsMasked() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val shop = http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            val storeId = (shop["data"] as JSONObject).getLong("storeId")
            // A wheel of the shop that one customer has drawn on.
            http.post<Map<String, Any?>>("v2/prize/add/wheel", mapOf("userId" to userId, "shopId" to storeId, "num" to "CJ0031",
                "prizeType" to 1, "status" to 1,
                "recordList" to listOf(mapOf("phone" to WINNER, "pname" to "一等奖", "time" to "2026-12-12 10:00:00"))))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        start.waitFor("店铺活动")
        start.tap("店铺活动")
        start.waitFor("活动记录")
        start.tap("活动记录")
        start.waitFor("抽奖人: 138****5678")
        assertFalse(start.shown(WINNER, substring = true))
        start.waitOutTheRouter()
        start.tap("抽奖人: 138****5678")
        // The details page, loaded: its records' count, then the record's row.
        start.waitFor("已抽奖1人/1次")
        start.waitFor("138****5678")
        assertFalse(start.shown(WINNER, substring = true))
    }
}

private const val PHONE = "13800005721"
private const val WINNER = "13812345678"
