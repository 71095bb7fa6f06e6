/*
 * Renders BookCarExportCarExportCarPage from a params map only, inside UniPromptHost, with no
 * server. It checks the text the page builds from that map: brand and model joined by a space, the
 * VIN, the cost total with two decimals, and each cost item as name, payer and date joined by
 * spaces.
 */
package cn.valrorio.book.pages.book.car.export_car

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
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
class ExportCarPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Uni's prompt state outlives a test, so any modal or loading left over is cleared first.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    // The export data of the bill is shown: the car, then its costs with who paid them.
    @Test
    fun exportedBillIsShown() {
        val params = mapOf(
            "pinpai" to "奥迪", "chexing" to "A6L 2020款", "vin" to "LFV2A21K7A4000001",
            "cost" to mapOf("money" to 1200.0, "items" to listOf(mapOf("name" to "整备费", "money" to 1200.0, "payer" to "张三", "date" to "2026-12-01")))
        )
        compose.setContent { UniPromptHost { BookCarExportCarExportCarPage(params = params) } }
        compose.waitForIdle()
        compose.onNodeWithText("奥迪 A6L 2020款").assertExists()
        compose.onNodeWithText("LFV2A21K7A4000001").assertExists()
        // 1200.0 is shown as 1200.00. performScrollTo brings rows below the fold into view before
        // they are checked.
        compose.onNodeWithText("成本：1200.00元").performScrollTo().assertExists()
        compose.onNodeWithText("整备费 张三 2026-12-01").performScrollTo().assertExists()
    }
}
