/*
 * Checks the contract picker for one bill: only that bill's contracts are listed, and the tapped
 * one goes back on an event. setUp starts a StandInServer, points "valrorio.server" at it and sets
 * user 7. The test adds contracts for bills 9 and 10 in book 5. It subscribes to "contract.pick"
 * and composes the page for bill 9. It taps the listed contract and then unsubscribes before
 * asserting.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.utils.EventUtil
import org.junit.Assert.assertTrue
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
class ContractsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun thePickedContractOfTheBillGoesBackOnTheEvent() {
        runBlocking {
            // Same book, different bills: only billId 9 should match the page's filter.
            httpManager.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to 7L, "bookId" to 5L, "billId" to 9L, "name" to "宝马销售合同", "contractNum" to "HT009"))
            httpManager.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to 7L, "bookId" to 5L, "billId" to 10L, "name" to "别的车合同", "contractNum" to "HT010"))
        }
        var picked: Any? = null
        var closed = false
        // The subscription handle is kept, because EventUtil.off needs it.
        val subscription = EventUtil.on("contract.pick") { picked = it }
        compose.setContent {
            // eventName tells the page where to post the pick, and onBack records that it closed.
            UniPromptHost { BookContractSelectContractsContractsPage(params = mapOf("bookId" to 5L, "billId" to 9L, "eventName" to "contract.pick"), onBack = { closed = true }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马销售合同")).fetchSemanticsNodes().isNotEmpty() }
        // Checked only after 宝马销售合同 appeared, so an absent 别的车合同 means filtered, not unloaded.
        assertEquals(0, compose.onAllNodes(hasText("别的车合同")).fetchSemanticsNodes().size)
        compose.onNodeWithText("宝马销售合同").performClick()
        compose.waitForIdle()
        // Unsubscribing before the asserts keeps the listener from outliving this test, even when
        // an assert fails.
        EventUtil.off(subscription)
        // HT009 is the contract of bill 9, the one tapped.
        assertEquals("HT009", (picked as Map<*, *>)["contractNum"])
        assertTrue(closed)
    }
}
