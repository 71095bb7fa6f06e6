/*
 * Drives the shop photo page in a Robolectric Compose host against a StandInServer started for
 * each test, then checks the server's copy of the shop. setUp points the app at that server
 * through the valrorio.server system property, initialises storage, Uni and the database, clears
 * any modal or loading left open and signs in user 7. openShop then adds a shop for user 7 and
 * makes it current before the page is composed. tearDown stops the server, clears the property and
 * sets the user id back to 0.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

import android.app.Application
import androidx.compose.ui.test.hasClickAction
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
class ShopManageShopImgPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // baseUrl() is read back after start rather than built from a fixed port, so the address
        // given to the app always matches this server.
        server = StandInServer.start(0)
        // System properties are JVM-wide, so tearDown clears this one; otherwise later tests in
        // the same run would keep this address.
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        // Uni's prompt state is reached statically and outlives a single test, so a default modal
        // result and hideLoading close anything still open before the page reads it.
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
        // Extra fields are joined with Map plus, where a later pair replaces an earlier key; here
        // shopImg is simply added beside userId and storeName.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The shop's photos are shown; one deleted and the rest saved, the shop read again from the server (as the shop list
    // reloads it, which the page reads) holds the photos left.
    @Test
    fun aDeletedPhotoIsLeftOutWhenSaved() {
        openShop("shopImg" to listOf("https://shop-images.example/a.jpg", "https://shop-images.example/b.jpg"))
        var backed = false
        compose.setContent { ShopManageShopImgPage(emptyMap(), onBack = { backed = true }, onOpen = { _, _ -> }) }
        // Back, save and the add card, then each photo's preview and delete.
        compose.waitUntil(20_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 7 }
        // With seven targets in the order above, index 6 is the second photo's delete, so b.jpg is
        // removed and a.jpg is kept.
        compose.onAllNodes(hasClickAction())[6].performClick()
        assertEquals("确定删除所选照片吗？", Uni.promptState.value.modal?.content)
        Uni.finishModal(UniShowModalResult(confirm = true))
        // Five targets left means the three fixed ones plus one photo's preview and delete.
        compose.waitUntil(20_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 5 }
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { backed }
        // Refreshing first means the shop compared below reflects what the save sent to the
        // server.
        assertTrue(runBlocking { shopService.refreshShopsFromRemote(7L) })
        assertEquals(listOf("https://shop-images.example/a.jpg"), runBlocking { shopService.getCurrentShop() }!!.shopImg)
    }
}
