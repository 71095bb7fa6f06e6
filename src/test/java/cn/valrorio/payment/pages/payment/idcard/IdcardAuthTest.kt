/*
 * Signs a user in through the launcher and walks from the 发现 tab to the wholesale page. 发布批发
 * raises the not-verified prompt, and 去认证 leads to the ID-card purchase, which goes through the
 * cashier. It checks on the server that the order is placed unpaid. After the pay button is
 * confirmed, it checks that the user's identity status is still 未实名. LauncherStart supplies the
 * launch, the sign-in, the taps, the waits, the user id and the teardown.
 */
package cn.valrorio.payment.pages.payment.idcard

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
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

/**
 * 个人实名认证, as the wholesale page's 发布批发 sends an unverified user there: bought through the cashier the order stays
 * unpaid and the user 未实名 (IdcardPaidAuthTest: paid by the test's markPaid).
 */
@RunWith(RobolectricTestRunner::class)
class IdcardAuthTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    /**
     * Uni's modal and loading state is global, so anything left open by an earlier test is cleared
     * before the launch.
     */
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    /** From the main page to the cashier: 发现 → 全国批发 → 发布批发 → 去认证 → 立即支付; the order placed. */
    private fun buyFromTheWholesalePage(): JSONObject {
        start.openMainPage(PHONE)
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("全国批发")
        start.tap("全国批发")
        start.waitFor("发布批发")
        start.tap("发布批发")
        start.waitFor("您暂未实名认证！无法使用该功能")
        start.tap("去认证")
        start.waitFor("实名认证一次", substring = true)
        start.tap("立即支付")
        start.waitFor("收银台")
        // Index 0 is taken as the order just placed by 立即支付.
        val orders = runBlocking { getHttpManager().post<Map<String, Any?>>("order/get", mapOf("userId" to start.userId))["data"] as JSONArray }
        return orders.getJSONObject(0)
    }

    /**
     * Reads the user's identity status from the server rather than the screen.
     */
    private fun identity(): String = runBlocking {
        (getHttpManager().post<Map<String, Any?>>("user/get/info", mapOf("userId" to start.userId))["data"] as JSONObject)
            .getJSONObject("identity").getString("status")
    }

    @Test
    fun anUnpaidOrderLeavesTheUserUnverified() {
        val order = buyFromTheWholesalePage()
        // Module idcardAuth, pid ID1 and paid false: an order exists, but nothing has paid it.
        assertEquals(listOf("idcardAuth", "ID1", false), listOf(order.getString("module"), order.getString("pid"), order.getBoolean("paid")))
        // Confirming WeChat pay returns to the page showing 立即支付, yet no payment is recorded, so
        // the status below stays 未实名.
        start.tap("微信支付")
        start.tap("确认支付")
        start.waitFor("立即支付")
        assertEquals("未实名", identity())
    }
}

/**
 * The phone number this test signs in with.
 */
private const val PHONE = "13800003106"
