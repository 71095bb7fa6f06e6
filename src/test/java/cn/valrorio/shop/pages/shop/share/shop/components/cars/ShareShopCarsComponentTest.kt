/*
 * Renders ShareShopCarsComponent on its own and checks that tapping a stock car reports it through
 * onListChange. setUp points valrorio.server at the StandInServer's baseUrl and initializes
 * storage, the database and Uni. It then makes user 7 the runtime user, creates that user's shop
 * 老店 and refreshes the shops so the test can read the current shop. The test adds one 库存 bill,
 * shows the component for that store and status, and taps the car.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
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
import cn.valrorio.common.models.ShopCar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareShopCarsComponentTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        // Id 7 is the same id the shop is posted for and refreshed with below.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            // Asserted so that a failed refresh stops the test here, not later at
            // getCurrentShop()!!.
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        // System properties last for the whole JVM, so the server address is cleared before the
        // next test class runs.
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    /**
     * Exact match on the merged tree: 全选(1) matches a node reading 全选(1) but not one reading
     * 全选(10).
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTappedCarIsReportedAsChosen() {
        val storeId = runBlocking { shopService.getCurrentShop()!!.storeId.toLong() }
        runBlocking {
            getHttpManager().post<Map<String, Any?>>(
                "stores/add/bill",
                mapOf("userId" to 7L, "storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马 3系")
            )
        }
        // Holds the last list given to onListChange and stays empty if the tap reports nothing.
        var picked: List<ShopCar> = emptyList()
        compose.setContent { ShareShopCarsComponent(storeID = storeId, status = "库存", onListChange = { picked = it }) }
        compose.waitUntil(20_000) { shown("宝马 3系") }
        compose.onNodeWithText("宝马 3系").performClick()
        compose.waitForIdle()
        assertEquals(listOf("宝马 3系"), picked.map { it.carSystem })
        // The count in 全选(1) must agree with the one car in picked.
        assertTrue(shown("全选(1)"))
    }
}
