/*
 * Drives the page that edits one introduce text for a store; it opens with an index and the
 * store's id. The page is composed only while params is non-null. onBack sets params to null,
 * which removes the page, and setting params again composes a fresh page. Text that is typed and
 * saved must therefore come back from what 保存 stored, not from the first page's state.
 */
package cn.valrorio.shop.pages.shop.share.modify.introduce

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
class ShopShareModifyIntroducePageTest {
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

    // Opened from the shop link tab's 修改 (index, storeId): the part typed is saved and comes back when the page opens again.
    @Test
    fun theIntroducePartTypedIsSavedAndReadBack() {
        // params is observable state, so writing it from the test recomposes the content.
        var params by mutableStateOf<Map<String, Any?>?>(mapOf("index" to 4, "storeId" to storeId))
        compose.setContent { params?.let { ShopShareModifyIntroducePage(params = it, onBack = { params = null }) } }
        // 0/1000 is the counter for empty text. Waiting for loading to clear as well means typing
        // starts only after the page's load has finished.
        compose.waitUntil(20_000) { shown("0/1000") && Uni.promptState.value.loading == null }
        // onNode needs exactly one text field on the page, or it throws.
        compose.onNode(hasSetTextAction()).performTextInput("欢迎光临老店")
        compose.onNodeWithText("保存").performClick()
        // params turns null only through onBack, so this waits for the page to close after 保存.
        compose.waitUntil(20_000) { params == null }
        // The toast is read after the page is gone, so it outlives the page.
        assertEquals("保存成功", Uni.promptState.value.toast?.title)
        // Same index and store as before; the new page can show the text only by loading what was
        // saved.
        params = mapOf("index" to 4, "storeId" to storeId)
        compose.waitUntil(20_000) { shown("欢迎光临老店") }
    }
}
