/*
 * Renders the filter page with an event name, option lists under condition and current choices
 * under param, then checks the map it posts on 确定. Starting from 轿车, the taps pick the 3-5万 price
 * and add SUV and MPV, while 跑车 would be a fourth type. The result keeps the order of choice.
 * gearbox has no options in condition, yet it comes back as 不限 even though param held 全部.
 */
package cn.valrorio.book.pages.book.common.filter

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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilterPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun thePickedPriceAndCarTypesAreSentBackAsTheWholeFilter() {
        var result: Any? = null
        var closed = false
        // The listener is registered before rendering so that the map posted on 确定 reaches result.
        EventUtil.on("wholesale.filter.test") { result = it }
        compose.setContent {
            UniPromptHost {
                BookCommonFilterFilterPage(
                    mapOf(
                        "event" to "wholesale.filter.test",
                        "type" to "全国批发",
                        "condition" to mapOf("priceRate" to listOf("不限", "3万以内", "3-5万"), "cartype" to listOf("SUV", "轿车", "MPV", "跑车")),
                        "param" to mapOf("priceRate" to "不限", "gearbox" to "全部", "cartype" to listOf("轿车")),
                    ),
                    { closed = true },
                )
            }
        }
        // priceRate holds a single value, so this tap replaces the 不限 that param started with.
        compose.onNodeWithText("3-5万").performClick()
        compose.onNodeWithText("SUV").performClick()
        compose.onNodeWithText("MPV").performClick()
        // A fourth car type is refused
        compose.onNodeWithText("跑车").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertTrue(closed)
        val map = result as Map<*, *>
        assertEquals("3-5万", map["priceRate"])
        // 轿车 from param stays first, then SUV and MPV in the order they were tapped; 跑车 is
        // missing, so at most three types are kept.
        assertEquals(listOf("轿车", "SUV", "MPV"), map["cartype"])
        assertEquals("不限", map["gearbox"])
    }
}
