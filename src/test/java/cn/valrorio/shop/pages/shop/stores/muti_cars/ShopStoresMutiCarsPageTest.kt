/*
 * Checks that ShopStoresMutiCarsPage lists the cars it is given. Tapping a car must navigate to
 * the details page with a bill made from that car, the shop's id and a price masked by
 * fuzzyPriceType. The cars and the shop are passed in params as ShopCar and Shop objects, so the
 * test posts nothing to the server. setUp and tearDown still start and stop it and set user 7, as
 * the other page tests do.
 */
package cn.valrorio.shop.pages.shop.stores.muti_cars

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import androidx.compose.ui.test.onNodeWithText

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopStoresMutiCarsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The share tab's 预览 opens the picked cars with its fuzzy price setting: a car opens its details in the shop, the
    // bidding price hidden as that setting says (1: 12.5 shown as 12.x).
    @Test
    fun thePickedCarsAreShownAndOpenTheirDetailsWithTheFuzzyPrice() {
        // Only the first car has an externalBiddingPrice, 12.5, so that car is the one tapped to
        // check the masking.
        val cars = listOf(ShopCar(sbId = 31, carSystem = "宝马3系", externalBiddingPrice = "12.5"), ShopCar(sbId = 32, carSystem = "奥迪A4L"))
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            // The Shop has only storeId 5 set; that id reaches the bill as the Long 5L.
            ShopStoresMutiCarsPage(
                params = mapOf("carList" to cars, "fuzzyPriceType" to 1, "shop" to Shop(storeId = 5)),
                onNavigate = { route, p -> opened = route to p },
            )
        }
        compose.waitUntil(20_000) { shown("宝马3系") && shown("奥迪A4L") }
        // onNodeWithText needs exactly one match, so 宝马3系 must appear in only one merged node.
        compose.onNodeWithText("宝马3系").performClick()
        compose.waitForIdle()
        assertEquals("pages/shop/stores/details/details", opened?.first)
        // bill is a nested map in the navigation params; the cast fails the test if the page
        // passes it in another form.
        val bill = opened?.second?.get("bill") as Map<*, *>
        // The list compares exact types: sbId 31 as Int and storeId 5L as Long. A change in how
        // the page types either id fails here.
        assertEquals(listOf(31, 5L, "12.x"), listOf(bill["sbId"], bill["storeId"], bill["externalBiddingPrice"]))
    }
}
