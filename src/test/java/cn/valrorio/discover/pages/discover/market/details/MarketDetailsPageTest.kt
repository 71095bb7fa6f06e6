/*
 * Drives the market clue details page against a StandInServer in two flows. In the first, the
 * clue's publisher deletes it. In the second, another signed-in user comments on it. Clues are
 * created through citywide/publish/clue before the page is composed, and the page gets the clue's
 * id and fields as its detail parameter. Setup signs in user 7, and tearDown puts userId back to
 * 0.
 */
package cn.valrorio.discover.pages.discover.market.details

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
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
class MarketDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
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

    @Test
    fun thePublisherDeletesTheClueAfterConfirmingAndThePageCloses() {
        // The publisher's userId 7 matches the signed-in user, so this user is the one who can
        // delete the clue.
        val publisher = mapOf("userId" to 7L, "nickname" to "老王")
        val clue = runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/publish/clue", mapOf("remarks" to "要白色的", "publisher" to publisher))
        }
        // The id comes from the server's data.id, so the page refers to the same record that the
        // later listing checks.
        val id = clue["data"].asMap()!!["id"]
        var backs = 0
        compose.setContent {
            UniPromptHost {
                DiscoverMarketDetailsPage(
                    params = mapOf("detail" to mapOf("id" to id!!, "remarks" to "要白色的", "publisher" to publisher)),
                    onBack = { backs++ },
                )
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("要白色的")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("删除").performClick()
        // Idle first so the deletion's confirmation modal is open before finishModal confirms it.
        compose.waitForIdle()
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backs == 1 }

        val left = runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/get/clues", mapOf("currentPage" to 1, "pageSize" to 10))
        }
        // After deletion the clue list must be empty: the clue was the only one published in this
        // test.
        assertEquals(0, left["data"].asMap()!!["list"].asRecordList().size)
    }

    @Test
    fun aCommentLeftOnTheClueShowsInItsListUnderItsWritersName() {
        // The publisher is user 9 here, so the writer (who signs in below) is not the clue's
        // owner.
        val publisher = mapOf("userId" to 9L, "nickname" to "老王")
        val id = runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/publish/clue", mapOf("remarks" to "要白色的", "publisher" to publisher))
        }["data"].asMap()!!["id"]!!
        // The writer is a user the server knows, signed in by a code.
        val writer = runBlocking {
            httpManager.post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000031"))
            // server.codeFor returns the code issued for the phone by code/get, so code/get has to
            // come first; the userId is read from data.user.userId.
            httpManager.post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000031", "code" to server.codeFor("13800000031")))
        }["data"].asMap()!!["user"].asMap()!!["userId"].asLong()
        // The writer becomes the runtime user, with identity status 已实名.
        userService.setRuntimeUser(userService.user.copy(userId = writer, identity = UserIdentity(status = "已实名")))
        compose.setContent {
            UniPromptHost { DiscoverMarketDetailsPage(params = mapOf("detail" to mapOf("id" to id, "remarks" to "要白色的", "publisher" to publisher))) }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("当前还没有人发表留言")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("聊一下").performClick()
        compose.waitForIdle()
        // The modal's content carries the comment text, as if typed into the prompt, and confirm
        // sends it.
        Uni.finishModal(UniShowModalResult(confirm = true, content = "白色的有一台"))
        // The writer's name is expected to contain 用户0031, the last four digits of the phone
        // 13800000031. The comment text is expected with a leading full-width colon; both are
        // matched as substrings of one node.
        val comment = hasText("用户0031", substring = true) and hasText("：白色的有一台", substring = true)
        compose.waitUntil(20_000) { compose.onAllNodes(comment).fetchSemanticsNodes().isNotEmpty() }
    }
}
