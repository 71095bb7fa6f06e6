package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import cn.valrorio.shop.pages.shop.prize.prize.ShopPrizePage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrizeLikeTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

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

    // The shop's 先点赞后抽奖 wheel as the tab reads it (type 2).
    private fun wheel() = runBlocking {
        getHttpManager().post<Map<String, Any?>>("v2/prize/wheel/get", mapOf("userId" to 7L, "shopId" to storeId, "type" to 2L))["data"] as JSONObject
    }

    // The shop home opens the prize page with no params; the tab is picked by its title.
    private fun openTab(onBack: () -> Unit = {}) {
        compose.setContent { ShopPrizePage(params = emptyMap(), onBack = onBack) }
        compose.onAllNodesWithText("先点赞后抽奖")[0].performClick()
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("设置点赞达标数").assertIsDisplayed() }.isSuccess }
    }

    // The prizes named are saved with the wheel and read back by it; the page goes back only after 保存成功 (the tab's save
    // passed the page's back as its onSaved, which closed the page at once).
    @Test
    fun theNamedPrizesAreSavedBeforeThePageGoesBack() {
        var backs = 0
        openTab { backs++ }
        val unnamed = hasSetTextAction() and (hasText("设置奖品名称") or hasAnyDescendant(hasText("设置奖品名称")))
        for (i in 2..8) compose.onAllNodes(unnamed)[0].performTextInput("奖品$i")
        // Saving waits for the tab's shop load: until then it only says the shop is not loaded yet.
        compose.waitUntil(20_000) {
            val prompt = Uni.promptState.value
            if (prompt.loading == null && prompt.toast?.title != "保存成功") compose.onNodeWithText("仅保存").performClick()
            Uni.promptState.value.toast?.title == "保存成功"
        }
        assertEquals(0, backs)
        val prizes = JSONArray(wheel().getString("settingList"))
        assertEquals(listOf("谢谢参与") + (2..8).map { "奖品$it" }, (0 until prizes.length()).map { prizes.getJSONObject(it).getString("attributeValue") })
        compose.waitUntil(20_000) { backs == 1 }
    }

    // A prize left unnamed is refused with its message, and nothing is saved.
    @Test
    fun aPrizeLeftUnnamedIsRefused() {
        openTab()
        compose.onNodeWithText("仅保存").performClick()
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "请填写奖品名称" }
        assertFalse(wheel().has("id"))
    }
}
