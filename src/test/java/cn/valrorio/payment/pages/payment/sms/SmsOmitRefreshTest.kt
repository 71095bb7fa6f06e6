/*
 * Runs the whole app through LauncherStart. Signing in with PHONE seeds one SMS package and one
 * shop for the new user on the server. The test walks from the 我的 tab to the SMS page and into its
 * shop setting, switches the shop off, and only goes back once paymentService reports the omit, so
 * 已设置0个店铺可使用 can only appear if the SMS page took in the saved change.
 */
package cn.valrorio.payment.pages.payment.sms

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.payment.services.paymentService
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SMS page (我的, 短信余量) stays drawn under its shop setting page: a shop switched off there is left out of the
 * SMS page's count when the user comes back, told by the setting's save (payment.sms.omit.refresh).
 */
@RunWith(RobolectricTestRunner::class)
class SmsOmitRefreshTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        // Clears a modal or loading indicator a previous test may have left in the shared Uni
        // state before the app starts.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("smsBuy/add/item", mapOf("userId" to userId, "smsId" to "NO.1", "count" to 100, "money" to "10"))
            getHttpManager().post<Map<String, Any?>>("stores/add/store", mapOf("userId" to userId, "storeName" to "老王车行"))
        }
    }

    @After
    fun tearDown() {
        start.close()
    }

    @Test
    fun aShopSwitchedOffIsLeftOutOfTheSmsPage() {
        compose.onNode(hasContentDescription("我的") and hasClickAction()).performClick()
        start.waitFor("短信余量")
        start.tap("短信余量")
        start.waitFor("已设置1个店铺可使用")
        start.tap("已设置1个店铺可使用")
        start.waitFor("老王车行")
        start.tap("老王车行")
        // Pressing back before the omit is saved would make the final check race the save.
        compose.waitUntil(20_000) { runBlocking { paymentService.getSmsOmits(start.userId) }.isNotEmpty() }
        Espresso.pressBack()
        start.waitFor("已设置0个店铺可使用")
    }
}

private const val PHONE = "13800003202"
