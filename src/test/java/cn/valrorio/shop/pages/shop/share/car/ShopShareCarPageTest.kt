/*
 * Checks two actions of ShopShareCarPage, given the car and shop as plain maps. Copying the car
 * introduction puts text with the series and the shop name on the clipboard and shows a toast. On
 * a car with an empty price, 模糊标价 shows a toast saying it has no price. showPage composes the page
 * with the given price and waits for 复制文案 before any tap; setUp starts a local server on a free
 * port, points valrorio.server at it and signs in user 7.
 */
package cn.valrorio.shop.pages.shop.share.car

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopShareCarPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Kept so the tests can reach the clipboard service.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        app = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    /**
     * Only shopPrice varies between the tests; the shop's storeId matches the car's.
     */
    private fun showPage(price: String) {
        compose.setContent {
            ShopShareCarPage(
                params = mapOf(
                    "car" to mapOf(
                        "sbId" to 11L, "storeId" to 3L, "carSystem" to "宝马 3系 2020款", "saleStatus" to "库存",
                        "carType" to "私家车", "shopPrice" to price
                    ),
                    "shop" to mapOf("storeId" to 3L, "storeName" to "老店")
                )
            )
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("复制文案")).fetchSemanticsNodes().isNotEmpty() }
    }

    // Every tab stays composed in the pager: the button of the tab on screen is the one tapped.
    private fun clickShown(text: String) {
        val buttons = compose.onAllNodesWithText(text)
        // The count is read once; first throws if no button is displayed, which fails the test.
        val count = buttons.fetchSemanticsNodes().size
        (0 until count).first { runCatching { buttons[it].assertIsDisplayed() }.isSuccess }.let { buttons[it].performClick() }
    }

    @Test
    fun theCarIntroductionIsCopiedWithTheShopName() {
        showPage("12.5")
        // The text actions sit below the preview: scrolled into view (each tab copies the same introduction).
        compose.onAllNodesWithText("复制文案")[0].performScrollTo().performClick()
        // Lets the click's clipboard write and toast settle before they are read.
        compose.waitForIdle()
        // A missing clip or text becomes the string "null", so the check below fails instead of
        // throwing.
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()
        // The failure message carries both the copied text and the toast, showing which of the two
        // went wrong.
        assertTrue("$copied / ${Uni.promptState.value.toast?.title}", copied.contains("宝马 3系") && copied.contains("【诚信经营】老店"))
        assertEquals("车辆介绍已复制", Uni.promptState.value.toast?.title)
    }

    @Test
    fun aCarWithoutAPriceHasNoFuzzyPrice() {
        // An empty price is the case under test.
        showPage("")
        clickShown("模糊标价")
        compose.waitForIdle()
        assertEquals("此车暂未标价", Uni.promptState.value.toast?.title)
    }
}
