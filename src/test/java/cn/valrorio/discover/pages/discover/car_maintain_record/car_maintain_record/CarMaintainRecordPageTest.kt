/*
 * Opens the maintenance record page with a licence info map and taps the query button without
 * agreeing to the terms. It expects the toast that asks the user to read the user and privacy
 * agreements first. No server is started for this check. setUp clears modal, loading and toast
 * state, so a toast from an earlier test cannot satisfy the wait.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarMaintainRecordPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
    }

    @Test
    fun queryingBeforeAgreeingAsksToReadTheAgreementFirst() {
        val params = mapOf("info" to mapOf("vin" to "LSVAA4182E2000001", "carOwner" to "张三", "licensePlate" to "京A12345"))
        compose.setContent { DiscoverCarMaintainRecordPage(params = params) }
        compose.waitForIdle()
        compose.onNodeWithText("开始查询", substring = true).performClick()
        compose.waitForIdle()
        // The toast is read straight from Uni.promptState, so no prompt host has to be composed.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "请先阅读用户协议与隐私协议" }
    }
}
