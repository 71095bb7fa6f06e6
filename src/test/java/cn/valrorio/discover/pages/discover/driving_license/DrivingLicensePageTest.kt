/*
 * Opens the driving licence page with a violation OCR result and confirms it. The test checks that
 * the page fires the result under the event name it was given and then goes back once. No server
 * is started, because the result travels only through EventUtil.
 */
package cn.valrorio.discover.pages.discover.driving_license

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DrivingLicensePageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
    }

    @Test
    fun confirmingAViolationScanSendsThePlateBackAndCloses() {
        var backs = 0
        // The event key test.drivingLicense is where the page sends its result; the plate is given
        // in lower case to see how it comes back.
        val params = mapOf(
            "data" to mapOf(
                "action" to "违章OCR",
                "event" to "test.drivingLicense",
                "info" to mapOf("plateNumber" to "京a12345", "vin" to "LSVAA4182E2000001", "owner" to "张三"),
            )
        )
        compose.setContent { DiscoverDrivingLicensePage(params = params, onBack = { backs++ }) }
        compose.waitForIdle()
        // More than one node reads 确定, so the first is taken.
        compose.onAllNodesWithText("确定")[0].performClick()
        compose.waitUntil(20_000) { backs == 1 }
        // consumeSticky reads the value that was sent after the page closed; the cast fails if
        // nothing was sent under this key.
        val sent = EventUtil.consumeSticky("test.drivingLicense") as Map<*, *>
        // The plate comes back upper-cased: 京a12345 becomes 京A12345.
        assertEquals("京A12345", (sent["info"] as Map<*, *>)["plateNumber"])
        assertEquals("drivingLicense", sent["type"])
    }
}
