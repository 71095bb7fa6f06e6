package cn.valrorio.payment.pages.payment.vip

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 我的 → 会员中心: the levels the server gives, the bar drawn from the one picked, a purchase through the cashier, unpaid. */
@RunWith(RobolectricTestRunner::class)
class VipLevelsTest {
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
    fun theLevelsAreListedAndAPurchaseReachesTheCashierUnpaid() {
        start.openMainPage(PHONE)
        compose.onNode(hasContentDescription("我的") and hasClickAction()).performClick()
        start.waitFor("会员中心")
        start.tap("会员中心")
        start.waitFor("V3版")
        start.waitFor("V2版")
        start.tap("V2版")
        start.waitFor("立即升级 V2版")
        start.waitFor("¥1299")
        start.tap("立即升级 V2版")
        // One account (the user's own): the pay-for picker confirms it at once and the order goes to the cashier.
        start.waitFor("收银台")
        // The order placed for the level picked, as the cashier reads its state: waiting.
        val orders = runBlocking { getHttpManager().post<Map<String, Any?>>("order/get", mapOf("userId" to start.userId))["data"] as JSONArray }
        assertEquals(1, orders.length())
        assertEquals(listOf("vip", "NO.000000000011", false), orders.getJSONObject(0).let { listOf(it.getString("module"), it.getString("pid"), it.getBoolean("paid")) })
        val status = runBlocking {
            getHttpManager().post<Map<String, Any?>>("vip/get/order/status", mapOf("userId" to start.userId))["data"] as JSONObject
        }
        assertEquals("待付款", status.getString("tradeStatus"))
        val vip = runBlocking { getHttpManager().post<Map<String, Any?>>("user/get/vip", mapOf("userId" to start.userId))["data"] as JSONObject }
        assertEquals("未开通", vip.getString("status"))
    }
}

private const val PHONE = "13800003102"
