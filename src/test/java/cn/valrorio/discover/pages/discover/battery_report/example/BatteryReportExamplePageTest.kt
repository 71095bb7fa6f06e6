/*
 * Composes the battery report's sample page on its own under a plain Application and checks that
 * its title and sample image are present.
 */
package cn.valrorio.discover.pages.discover.battery_report.example

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.utils.StorageUtil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BatteryReportExamplePageTest {
    @get:Rule
    val compose = createComposeRule()

    // The battery report's "查看样例" page shows the sample report under the 样例 title.
    @Test
    fun theSampleReportIsShown() {
        // StorageUtil gets its instance from the application before the page is composed.
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        compose.setContent { DiscoverBatteryReportExamplePage() }
        compose.onNodeWithText("样例").assertExists()
        // The sample image is found by its content description, not by text.
        compose.onNodeWithContentDescription("电池报告样例").assertExists()
    }
}
