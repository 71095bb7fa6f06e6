/*
 * Renders the car insurance page under Robolectric for a 10万 car, with a return event set. It
 * switches on one commercial-insurance toggle and checks that the total moves from the
 * compulsory-only figure to the combined one. It then checks that 确定 fires the event with that
 * total and calls onBack exactly once. The EventUtil listener is the only channel the result comes
 * back on. So it has to be registered before 确定 is clicked, and it is removed after the click so
 * later tests never see it.
 */
package cn.valrorio.discover.pages.discover.car_insurance

import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarInsurancePageTest {
    @get:Rule
    val compose = createComposeRule()

    // A 10万 car: compulsory insurance alone is 950; with the commercial lines (third party 20万 1270, damage
    // 459 + 1.088% = 1547, theft 610, domestic glass 150, deductible waiver 563, passengers 50) it is 5140,
    // and 确定 hands that back to the loan page under its event.
    @Test
    fun theCommercialLinesAddUpAndTheTotalGoesBackToTheOpener() {
        // StorageUtil gets the Robolectric application before anything is composed.
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        var handed: Map<*, *>? = null
        val listener = EventUtil.on("car-loan.insurance") { handed = it as Map<*, *> }
        var backs = 0
        compose.setContent {
            DiscoverCarInsuranceCarInsurancePage(
                params = mapOf("event" to "car-loan.insurance", "showNav" to true,
                    "car" to mapOf("carSystem" to "大众 朗逸", "zhidaojia" to "10万", "carMotor" to "1.5L")),
                onBack = { backs++ }
            )
        }
        compose.onNodeWithText("保险总费用：950元").assertExists()
        // The third toggleable node (index 2) is the switch whose click moves the total to 5140.
        // performScrollTo brings it on screen first so that the click lands on it.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        compose.onNodeWithText("保险总费用：5140元").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        EventUtil.off("car-loan.insurance", listener)

        assertEquals(1, backs)
        // The handed-back value is a Double, so the expected value is written as 5140.0 for
        // assertEquals to match it.
        assertEquals(5140.0, handed!!["value"])
        assertEquals("交强险+商业险", handed!!["name"])
    }
}
