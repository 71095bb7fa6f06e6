/*
 * Drives the poster page against a StandInServer, with a poster uploaded through shopPosterService
 * for shop 5 before the page is composed. setUp initialises storage, Uni and the database, clears
 * any modal, loading or toast, signs in user 7 and stores 5 as currentShopId, the same shop the
 * poster is uploaded to. Each test opens the first poster's 更多 menu. One follows 收藏 through to the
 * server's favourite flag; the other taps a category and checks that the menu closed.
 */
package cn.valrorio.shop.pages.shop.popularize.poster

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.shop.pages.shop.popularize.poster.poster.ShopPopularizePosterPosterPage
import cn.valrorio.shop.services.shopPosterService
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
class PosterPageTest {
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
        // The toast is cleared so that the toast title checked later can only come from this test.
        Uni.hideToast()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // currentShopId is 5, matching the shop id passed to uploadPoster.
        StorageUtil.getInstance().put("currentShopId", 5L)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The home strip's 更多海报 opens the page with no params: the shop's uploaded poster shows under 自定义, and its
    // menu's 收藏 favourites it on the server and lists it again under 已收藏.
    @Test
    fun anUploadedPosterIsFavourited() {
        // The !! fails the test here if the upload yields no poster; its id is needed for the
        // status check.
        val poster = runBlocking { shopPosterService.uploadPoster("poster.png", 5L) }!!
        compose.setContent { ShopPopularizePosterPosterPage(onBack = {}, onNavigate = { _, _ -> }) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("更多").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("更多").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("收藏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("收藏").performClick()
        // Any node showing 已收藏 ends the wait; the next line checks the toast specifically.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("已收藏").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("已收藏", Uni.promptState.value.toast?.title)
        // The favourite flag is read back from the server under the 自定义 category for the uploaded
        // poster's id.
        assertEquals(true, runBlocking { shopPosterService.getPosterStatus(poster.id, "自定义") }?.isFavorite)
    }

    // A tap on a category row (the left list's first 自定义) selects it and closes the poster menu that is open.
    @Test
    fun aCategoryTapClosesTheMenu() {
        runBlocking { shopPosterService.uploadPoster("poster.png", 5L) }
        compose.setContent { ShopPopularizePosterPosterPage(onBack = {}, onNavigate = { _, _ -> }) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("更多").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("更多").performClick()
        // 隐藏 appearing is taken as the sign that the menu is open.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("隐藏").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is the left list's 自定义, as the comment above the test says.
        compose.onAllNodesWithText("自定义")[0].performClick()
        compose.waitForIdle()
        // Checked after idle, so the menu has had a frame in which to close.
        compose.onNodeWithText("隐藏").assertDoesNotExist()
    }
}
