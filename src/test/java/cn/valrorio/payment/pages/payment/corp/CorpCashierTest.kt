/*
 * Signs a user in through the app's launcher and goes from the 我的 tab to 企业认证, then pays with
 * 立即支付. It checks on the server that an unpaid company-auth order was placed once the cashier
 * appears. LauncherStart holds the launch, the sign-in, the tap and wait helpers, the user id and
 * the teardown; the compose rule is empty so that it can host that launch.
 */
package cn.valrorio.payment.pages.payment.corp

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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 我的 → 企业认证 with no corp: the server's company auth item, 立即支付 through the cashier; the order stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class CorpCashierTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        // Uni's modal state is global, so any prompt left by an earlier test is cancelled before
        // the launch.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun theCompanyAuthIsPaidThroughTheCashierAndStaysUnpaid() {
        start.openMainPage(PHONE)
        compose.onNode(hasContentDescription("我的") and hasClickAction()).performClick()
        start.waitFor("企业认证")
        start.tap("企业认证")
        start.waitFor("企业认证年费", substring = true)
        start.tap("立即支付")
        start.waitFor("收银台")
        // The order list is fetched for the signed-in user; index 0 must be the order created by
        // 立即支付, with module companyAuthBuy, pid CO1 and paid false.
        val orders = runBlocking { getHttpManager().post<Map<String, Any?>>("order/get", mapOf("userId" to start.userId))["data"] as JSONArray }
        assertEquals(listOf("companyAuthBuy", "CO1", false), orders.getJSONObject(0).let { listOf(it.getString("module"), it.getString("pid"), it.getBoolean("paid")) })
    }
}

/**
 * The phone number this test signs in with.
 */
private const val PHONE = "13800003105"
