package cn.valrorio.payment.pages.payment.idcard

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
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

/** 个人实名认证 from the wholesale page's 发布批发 for a user whose VIP is open: the check is free; back from the auth step the
 *  ID card page shows the result (its own class: the router's back guard keeps its times across the tests of a class). */
@RunWith(RobolectricTestRunner::class)
class IdcardFreeAuthTest {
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

    /** A user whose VIP is open (the test's setVipStatus) verifies for free: no order, 免费认证 and 立即认证 at once. */
    @Test
    fun aVipsCheckIsFree() {
        start.openMainPage(VIP_PHONE) { userId -> start.server.setVipStatus(userId, "已开通") }
        start.publishWholesale()
        start.waitFor("您暂未实名认证！无法使用该功能")
        // The router drops a page opened within 500 ms (wall clock) of the same one, and IdcardAuthTest, the class before,
        // opened this ID card page from the same prompt moments ago (a warm test JVM signs in and gets here that fast).
        val shown = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - shown >= 600 }
        start.tap("去认证")
        start.waitFor("免费认证")
        start.tap("立即认证")
        start.waitFor("授权-- 开始录制")
        assertEquals("已实名", identity())
        // Back from the auth link's page, the ID card page reads the server's answer and opens the result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Espresso.pressBack()
        start.waitFor("已认证")
    }
}

private const val VIP_PHONE = "13800003502"
