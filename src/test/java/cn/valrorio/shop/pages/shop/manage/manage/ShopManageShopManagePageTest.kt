/*
 * Tests renaming a shop on the shop manage page. setUp starts a fresh server, initialises the app,
 * signs in user 7 and creates a shop through stores/add/store without refreshing or selecting it,
 * so the page knows the shop only by the storeId param. The test waits for the name from the
 * server, taps the name row, answers the modal with new text, then checks both the page and the
 * server's store record.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class ShopManageShopManagePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Filled by setUp before each test and read by the test.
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
        // Finishes any modal left on Uni's shared state from another test.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            // Uses stores/add/store, unlike the stores/add the other page tests call.
            val created = getHttpManager().post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店"))
            // data comes back as a JSONObject, named in full since it is not imported.
            storeId = (created["data"] as org.json.JSONObject).getLong("storeId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The shop's name comes from the server; a new name given in the prompt is saved and shown.
    @Test
    fun aNewShopNameIsSavedAndShown() {
        // Only the storeId is passed; the name shown must be fetched by the page.
        compose.setContent { ShopManageShopManagePage(params = mapOf("storeId" to storeId)) }
        compose.waitUntil(20_000) { shown("老店") }
        compose.onNodeWithText("店铺名称").performClick()
        // The tap must open a modal before it can be answered.
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // content holds the text typed in the prompt; confirm = true submits it.
        Uni.finishModal(UniShowModalResult(confirm = true, content = "新店"))
        // The new name on screen shows the page has taken the save result.
        compose.waitUntil(20_000) { shown("新店") }
        val saved = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/store", mapOf("storeId" to storeId)) }
        assertEquals("新店", (saved["data"] as org.json.JSONObject).getString("storeName"))
    }
}
