/*
 * Renders the car profit page by itself inside UniPromptHost, with no server started, and checks
 * both what it shows and what it hands back. The bill holds a yingli of 10000 and one member at 30
 * under profitType 3, so that member's row reads 30.0% and 3000.00元. Tapping 保存 must post
 * car-profit.local-updated with the billId and the bill's new profitSetting, and call onBack
 * exactly once.
 */
package cn.valrorio.book.pages.book.car.profit

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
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
class ProfitPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Uni's modal and loading prompts can be left set by an earlier test, so both are cleared
        // before the page is shown.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    // Each member's share of the car's profit is shown with its earnings, and saving hands the
    // profit setting back to the car page.
    @Test
    fun memberSharesAreShownAndHandedBack() {
        var handed: Map<*, *>? = null
        // The listener keeps the last payload it gets and is removed after the click, so it does
        // not outlive this test.
        val listener = EventUtil.on("car-profit.local-updated") { handed = it as Map<*, *> }
        var backs = 0
        val bill = mapOf(
            "yingli" to mapOf("name" to "10000", "value" to 10000.0),
            "profitSetting" to mapOf("profitType" to 3, "profitDetails" to listOf(mapOf("name" to "张三", "userId" to 9L, "profit" to 30.0)))
        )
        compose.setContent {
            UniPromptHost { BookCarProfitProfitPage(params = mapOf("billId" to 12L, "bill" to bill), onBack = { backs++ }) }
        }
        compose.waitForIdle()
        // 30 percent of 10000 is 3000: the percentage prints as the Double 30.0 and the amount
        // with two decimals.
        compose.onNodeWithText("30.0%  3000.00元").assertExists()
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
        EventUtil.off("car-profit.local-updated", listener)

        assertEquals(1, backs)
        assertEquals(12L, handed!!["billId"])
        val setting = (handed!!["bill"] as Map<*, *>)["profitSetting"] as Map<*, *>
        val member = (setting["profitDetails"] as List<*>).single() as Map<*, *>
        // The member now carries the worked amount, 3000.0, as value, and keeps the Long userId it
        // came with.
        assertEquals(3000.0, member["value"])
        assertEquals(9L, member["userId"])
    }
}
