/*
 * Drives the equipment-config picker page, which takes all of its data from storage rather than
 * the server. The test puts a payload under shareModifyConfigPayload: configData lists every item
 * and configList holds the current picks. When 完成 is tapped, the page writes the picks to
 * shareModifyConfigResult and calls onBack. setUp still starts the server, signs in user 7 and
 * loads their shop, as the sibling share-page tests do.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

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
import org.json.JSONArray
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
class ShopShareModifyConfigPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    private fun add(path: String, body: Map<String, Any?>) = runBlocking { getHttpManager().post<Map<String, Any?>>(path, body) }

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // Opened from the share car page's 更换配置 with its payload in storage: a config picked is handed back as the result.
    @Test
    fun aPickedConfigIsHandedBackToTheSharePage() {
        val storage = StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        // Each item carries id, name, toggle and order; order is 1 for a picked item and 0 for an
        // unpicked one, so 倒车影像 starts picked and 天窗 does not.
        val item = { id: Int, name: String, on: Boolean -> JSONObject().put("id", id).put("name", name).put("toggle", on).put("order", if (on) 1 else 0) }
        // maxCount 12 caps the picks; with one item in configList the counter starts at 已选 1/12.
        val payload = JSONObject().put("mode", "poster").put("maxCount", 12)
            .put("configData", JSONArray().put(item(0, "倒车影像", true)).put(item(1, "天窗", false)))
            .put("configList", JSONArray().put(item(0, "倒车影像", true)))
        // The old result is blanked first, so only what this run's 完成 writes can pass the final
        // assert; the && needs both writes to report success.
        assertTrue(storage.put("shareModifyConfigPayload", payload.toString()) && storage.put("shareModifyConfigResult", ""))
        var back = false
        compose.setContent { ShopShareModifyConfigPage(params = emptyMap(), onBack = { back = true }) }
        compose.waitUntil(20_000) { shown("已选 1/12") }
        compose.onNodeWithText("天窗").performClick()
        // Waiting for 2/12 confirms the tap registered before 完成 is pressed.
        compose.waitUntil(20_000) { shown("已选 2/12") }
        compose.onNodeWithText("完成").performClick()
        assertTrue(back)
        val result = JSONObject(storage.getSync("shareModifyConfigResult", "").toString()).getJSONArray("configList")
        // The expected order is the earlier pick first, then the one just added.
        assertEquals(listOf("倒车影像", "天窗"), (0 until result.length()).map { result.getJSONObject(it).getString("name") })
    }
}
