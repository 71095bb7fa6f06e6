/*
 * Tests saving a market's invitation poster to the album. A market shop is created and selected
 * for user 7, the page is given its storeId, and the test waits for the shop name and for every
 * indeterminate progress indicator to go before tapping save. It then idles Robolectric's main
 * looper while polling for the success toast. Setup and teardown follow the other page tests.
 */
package cn.valrorio.shop.pages.shop.manage.markets.code

import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopManageMarketsCodePageTest {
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
        // Clears any modal left pending on the shared Uni state.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // User 7 owns the market openShop creates.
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
        // map + lets a passed pair override a default key or add a new one such as market.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        // Refresh and select are each asserted so a setup failure stops the test here.
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The market's invitation code is drawn; saved to the album, the save is reported done.
    @Test
    fun theMarketInvitationPosterIsSavedToTheAlbum() {
        // market = true makes the shop a market.
        val storeId = openShop("market" to true)
        compose.setContent { ShopManageMarketsCodePage(params = mapOf("storeId" to storeId)) }
        // The market's name shows first, loaded for the given storeId.
        compose.waitUntil(20_000) { shown("老店") }
        // Waits until no indeterminate progress indicator is left, so the code has finished
        // loading before save is tapped.
        compose.waitUntil(20_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Save is tapped only once the drawing is ready; the wait for its toast allows 60 s.
        compose.onNodeWithText("保存到相册").performClick()
        // The album is written off the main thread and reports back on it.
        compose.waitUntil(60_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast?.title == "保存成功" }
    }
}
