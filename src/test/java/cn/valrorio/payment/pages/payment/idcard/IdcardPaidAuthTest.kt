package cn.valrorio.payment.pages.payment.idcard

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import androidx.test.espresso.Espresso
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * 个人实名认证 from the wholesale page's 发布批发, the order paid by the test's markPaid: the page turns to 立即认证, whose
 * auth step opens the personal auth link's page and leaves the user verified on the server (IdcardAuthTest: unpaid).
 */
@RunWith(RobolectricTestRunner::class)
class IdcardPaidAuthTest {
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

    private fun identity(): String = runBlocking {
        (getHttpManager().post<Map<String, Any?>>("user/get/info", mapOf("userId" to start.userId))["data"] as JSONObject)
            .getJSONObject("identity").getString("status")
    }

    @Test
    fun aPaidOrderOpensTheAuthStepThatVerifiesTheUser() {
        start.openMainPage(PHONE)
        start.publishWholesale()
        start.waitFor("您暂未实名认证！无法使用该功能")
        // The router drops a page opened within 500 ms (wall clock) of the same one, and IdcardFreeAuthTest, the class before,
        // opened this ID card page from the same prompt moments ago (a warm test JVM signs in and gets here that fast).
        val shown = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - shown >= 600 }
        start.tap("去认证")
        start.waitFor("实名认证一次", substring = true)
        start.tap("立即支付")
        start.waitFor("收银台")
        val order = runBlocking { getHttpManager().post<Map<String, Any?>>("order/get", mapOf("userId" to start.userId))["data"] as JSONArray }
            .getJSONObject(0)
        start.server.markPaid(order.getLong("id"))
        start.tap("微信支付")
        start.tap("确认支付")
        start.waitFor("立即认证")
        // The cashier has gone back to this page by now: the router drops a back within 500 ms of it by the wall clock,
        // which Robolectric's looper does not move.
        val cashierBack = System.currentTimeMillis()
        start.waitFor("没有安装微信", substring = true)
        start.tap("取消")
        start.tap("立即认证")
        // The auth link's page opens, and the server holds the user verified.
        start.waitFor("授权-- 开始录制")
        assertEquals("已实名", identity())
        // Back from it, the ID card page opens the result; back on the wholesale page, 发布批发 opens the publish page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitUntil(5_000) { System.currentTimeMillis() - cashierBack >= 500 }
        Espresso.pressBack()
        start.waitFor("已认证")
        while (start.shown("已认证") || start.shown("个人实名认证")) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Espresso.pressBack()
            compose.waitForIdle()
        }
        start.tap("发布批发")
        start.waitFor("选择账本")
    }
}

private const val PHONE = "13800003501"
