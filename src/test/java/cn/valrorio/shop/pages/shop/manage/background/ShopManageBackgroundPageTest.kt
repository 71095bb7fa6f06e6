/*
 * Checks that ShopManageBackgroundPage saves a background that was picked elsewhere. openShop
 * creates a shop for user 7 on the server, refreshes shopService from it and selects it. The test
 * then fires a sticky store-bg-modify event holding the new image URL before the page is composed.
 * Success is checked in two places: on the server, whose record keeps the URL under bg, and in
 * shopService's local shop, as storeBg.
 */
package cn.valrorio.shop.pages.shop.manage.background

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ShopManageBackgroundPageTest {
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        // Extra fields are added to the map; on a clashing key the right-hand map's value wins, so
        // a caller can override storeName.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        // Refresh comes before select so the new shop is in shopService's list when it is
        // selected; either step failing fails the test.
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The shop's record as the server holds it.
    private fun store(storeId: Long): JSONObject = runBlocking {
        // Read straight from the server, not from shopService's local copy.
        getHttpManager().post<Map<String, Any?>>("stores/get/info", mapOf("storeId" to storeId))["data"] as JSONObject
    }

    // A cropped background handed back by the cropper is saved on the shop, locally and on the server.
    @Test
    fun aCroppedBackgroundIsSavedOnTheShop() {
        val storeId = openShop("storeBg" to "https://img.example/old.png")
        // Sticky, so the event is still held for the page that is composed on the next line.
        EventUtil.fireSticky("store-bg-modify", "https://img.example/new.png")
        compose.setContent { ShopManageBackgroundPage(params = emptyMap()) }
        // The server returns the field as bg, while the add call used storeBg.
        compose.waitUntil(20_000) { store(storeId).optString("bg") == "https://img.example/new.png" }
        assertEquals("https://img.example/new.png", runBlocking { shopService.getShop(storeId) }?.storeBg)
    }
}
