/*
 * Two tests of the shop creation page. In the first, a name is typed and submitted; the page must
 * close, leave a toast, and the named shop must then be shopService's current shop. In the second,
 * market = true is passed and a blank name must be refused with the market wording. Each test gets
 * a fresh server, cleared Uni prompts and user 7 signed in, and teardown resets the user id to 0.
 */
package cn.valrorio.shop.pages.shop.manage.create

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class ShopManageCreatePageTest {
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
        // Clears a modal a previous test may have left pending on the shared Uni state.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // User 7 owns the shop created by the first test.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Polls without throwing, unlike onNodeWithText on a missing node.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        // Later pairs with the same key replace the defaults, as map + keeps the right-hand value.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // A name entered and opened creates the shop on the server, and the new shop becomes the current one.
    @Test
    fun openingANewShopMakesItTheCurrentShop() {
        var backed = false
        // No shop is seeded, so the one found current at the end can only be the one created here.
        compose.setContent { ShopManageCreatePage(params = emptyMap(), onBack = { backed = true }) }
        // hasSetTextAction finds the name field; onNode fails if the page shows more than one
        // editable field.
        compose.onNode(hasSetTextAction()).performTextInput("城东车行")
        compose.onNodeWithText("立即开通").performClick()
        // onBack is only awaited, so the create request and the switch to the new shop must be
        // done before it is called.
        compose.waitUntil(20_000) { backed }
        assertEquals("开通成功", Uni.promptState.value.toast?.title)
        // ?. turns a missing current shop into a null that fails the equality check instead of
        // throwing.
        assertEquals("城东车行", runBlocking { shopService.getCurrentShop() }?.storeName)
    }

    // A blank name is refused with the message of the kind being opened.
    @Test
    fun aBlankNameIsRefused() {
        // market = true selects the market wording; no onBack is given since the page must stay
        // open.
        compose.setContent { ShopManageCreatePage(params = mapOf("market" to true)) }
        compose.onNodeWithText("立即开通").performClick()
        // No server wait: the refusal toast must be there once the UI is idle.
        compose.waitForIdle()
        // The message is read from the toast title on Uni's prompt state.
        assertEquals("请输入市场名称", Uni.promptState.value.toast?.title)
    }
}
