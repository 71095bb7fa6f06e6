/*
 * Checks the page that lists cars a shop already held. The test hands it a bills list, waits for
 * both cars to show, and taps 确定. It then counts onBack calls, which tells whether one tap also
 * leaves the page that opened it. No server is used: the list comes straight from the route map.
 */
package cn.valrorio.shop.pages.shop.car.share.err

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class ShopCarShareErrPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Storage and Uni are bound to the test application; the page needs no server or user
        // here.
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // The stock and share-stores pages open it with the cars the shop already held (bills): they are listed, and 确定
    // leaves it and the page that sent them.
    @Test
    fun theCarsAlreadyInTheShopAreListed() {
        var backs = 0
        // Each bill carries an sbId and the carSystem the rows display.
        val bills = listOf(mapOf("sbId" to 31, "carSystem" to "宝马3系"), mapOf("sbId" to 32, "carSystem" to "奥迪A4L"))
        compose.setContent { ShopCarShareErrPage(params = mapOf("bills" to bills), onBack = { backs++ }) }
        // A substring match, so the test finds the car's name even when the row shows more text
        // around it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("奥迪A4L", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("宝马3系", substring = true).assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        // Two onBack calls from one tap of 确定: one leaves this page, the other leaves the page
        // that sent the list.
        assertEquals(2, backs)
    }
}
