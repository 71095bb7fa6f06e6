/*
 * Checks the business-service picker. setUp creates a shop for user 7 whose saved catalogue holds
 * one selected item, 车辆销售, and refreshes the local shop list, so the page can be opened by storeId
 * alone without selecting the shop. The test waits for the saved pick to show, taps a second item
 * and saves. It then waits for onBack and reads the shop through shopService to check the picks
 * and the catalogue's size.
 */
package cn.valrorio.shop.pages.shop.manage.business_service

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
import cn.valrorio.shop.services.asMap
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopManageBusinessServicePageTest {
    // v2 (StandardTestDispatcher): the page's work after its reads goes on on the test's thread, as on the app's main thread.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Zero until setUp stores the id of the shop it creates.
     */
    private var storeId = 0L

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
        runBlocking {
            // businessService is sent as a list of item maps, each with a name, a sort index and a
            // selected flag.
            val store = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "城东车行",
                "businessService" to listOf(mapOf("itemName" to "车辆销售", "sortIndex" to 1, "selected" to true))))
            // The id is read through asMap and taken as any Number, so it works whether the server
            // returns an Int or a Long.
            storeId = (store["data"].asMap()?.get("storeId") as Number).toLong()
            // Refreshing puts the new shop into shopService's local list, which the page and
            // getShop below read.
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // A picked service item is saved with the whole catalogue and the cached shop shows it selected.
    @Test
    fun aPickedServiceIsSavedAsTheShopsSelection() {
        var backed = false
        compose.setContent { ShopManageBusinessServicePage(params = mapOf("storeId" to storeId), onBack = { backed = true }) }
        // The catalogue is there before the shop is read; its pick ("已选") shows once it is, and would undo an earlier tap.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("已选")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("车辆收购").performClick()
        compose.onNodeWithText("保存").performClick()
        // onBack is the page's signal that saving has finished, so backed turning true ends the
        // wait.
        compose.waitUntil(20_000) { backed }
        // The !! fails the test if the shop cannot be found after saving.
        val items = runBlocking { shopService.getShop(storeId) }!!.businessService
        // The order matters: the new pick 车辆收购 must come before 车辆销售 in the saved list.
        assertEquals(listOf("车辆收购", "车辆销售"), items.filter { it.selected }.map { it.itemName })
        // Expects 25 items, the whole catalogue, while setUp sent only one, so the save writes
        // every item with its flag and not just the picks.
        assertEquals(25, items.size)
    }
}
