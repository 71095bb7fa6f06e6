/*
 * Checks that the recycle page can filter by bill type and then delete the shown item for good.
 * Nobody signs in: the runtime user's id is set straight to 7, and two recycle items, one 车辆 and
 * one 客户, are posted under that id. After the 车辆 filter is tapped, the 客户 item must be hidden.
 * Deleting and confirming must then remove only the car, which leaves one item on the server.
 * tearDown resets the user id to 0.
 */
package cn.valrorio.book.pages.book.recycle

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
class RecyclePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Only userId changes, to 7, the id the items below are posted under and read back by.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // The id goes back to 0 rather than the user being cleared.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aFilteredItemIsDeletedForGoodAfterConfirming() {
        runBlocking {
            // canDelete is true on both items, so neither is kept back by that flag.
            httpManager.post<Map<String, Any?>>("recycle/add/recycle", mapOf("userId" to 7L, "billType" to "车辆", "carSystem" to "宝马X5", "canDelete" to true, "deleteOr" to "小李"))
            httpManager.post<Map<String, Any?>>("recycle/add/recycle", mapOf("userId" to 7L, "billType" to "客户", "nickname" to "王先生", "canDelete" to true, "deleteOr" to "小李"))
        }
        compose.setContent { UniPromptHost { BookRecycleRecyclePage() } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马X5")).fetchSemanticsNodes().isNotEmpty() }
        // This taps the first node reading 车辆; after it, 王先生 must be gone, which shows the list is
        // filtered.
        compose.onAllNodesWithText("车辆")[0].performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("王先生")).fetchSemanticsNodes().size)
        compose.onNodeWithText("彻底删除").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        // The car row disappearing is awaited before the server is read.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马X5")).fetchSemanticsNodes().isEmpty() }
        val left = runBlocking { httpManager.post<Map<String, Any?>>("recycle/get/recycles", mapOf("userId" to 7L))["data"] as JSONArray }
        // Two items went in and one is left: only the filtered 车辆 item was deleted, and 客户 is
        // kept.
        assertEquals(1, left.length())
    }
}
