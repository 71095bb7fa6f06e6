/*
 * Drives the contract purchase page under Robolectric against a server whose base URL reaches the
 * app through the valrorio.server system property, seeded with two contract packages and one book
 * for user 7. The open helper renders from a hand-kept route stack: the omit page when it sits on
 * top, otherwise the contract page, whose navigation callback pushes onto the same stack. Tests
 * read the stack's last entry to learn what the page asked to open. tearDown resets the global
 * user, book, modal and loading state that setUp and the pages change, so the next test starts
 * fresh.
 */
package cn.valrorio.payment.pages.payment.contract

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContractPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Route and params pairs pushed by the pages; a snapshot state list, so a push or pop
     * recomposes the content set in open and the top entry is redrawn.
     */
    private val stack = mutableStateListOf<Pair<String, Map<String, Any?>>>()

    @Before
    fun setUp() {
        // The server is started and its address published before any httpManager call, so every
        // request in setUp and in the pages goes to it.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        // Storage, Uni and the database are set up on the Robolectric application before the
        // services that use them are touched.
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
        // The signed-in user is 7: open(7L) buys for oneself, while open(8L) targets someone else.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // A single book, id 9, named 车行; the omit test switches it on and then expects the count
        // to read 1.
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 9L, "bookName" to "车行")), lastBookId = 9L, showBookset = false, userId = 7L)
        runBlocking {
            // NO.1 is 10 contracts for 10 and NO.2 is 50 for 30; the tests pick the "50" package
            // and expect "充值支付 30元" with pid NO.2.
            httpManager.post<Map<String, Any?>>("contractBuy/add/item", mapOf("userId" to 7L, "contractId" to "NO.1", "name" to "10份", "count" to 10, "money" to "10"))
            httpManager.post<Map<String, Any?>>("contractBuy/add/item", mapOf("userId" to 7L, "contractId" to "NO.2", "name" to "50份", "count" to 50, "money" to "30"))
        }
    }

    // As the user home's 电子合同余量 opens it (target: the user); the pages it opens are drawn over it.
    private fun open(target: Long) {
        compose.setContent {
            UniPromptHost {
                val top = stack.lastOrNull()
                @Suppress("UNCHECKED_CAST")
                if (top?.first == "pages/payment/contract/omit") ContractOmitPage(top.second as Map<String, Any>, onBack = { stack.removeAt(stack.lastIndex) })
                else ContractPage(mapOf("target" to target, "targetId" to 0L), onNavigate = { r, p -> stack.add(r to p) })
            }
        }
        // The "50" text only appears once the page has loaded the seeded packages from the server,
        // so each test starts with the list shown.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("50").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Uni's modal and loading state is global and outlives the composition, so a prompt left
        // open would block the next test.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun thePickedPackageIsOrderedThroughTheCashier() {
        open(7L)
        compose.onNodeWithText("50").performClick()
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("充值支付 30元").performClick()
        // The click leads to an asynchronous order step, so the test waits until the page has
        // pushed a route rather than reading the stack at once.
        compose.waitUntil(10_000) { stack.isNotEmpty() }
        val (route, sent) = stack.last()
        assertEquals(listOf("pages/payment/cashier/cashier", "CONTRACT", "NO.2"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }

    // The page's book setting opens the omit page for the same user; a book switched on there is saved and counted.
    @Test
    fun aBookSwitchedOnOnTheOmitPageIsCounted() {
        open(7L)
        // With no omit settings stored, the count reads 0; tapping it pushes the omit route, which
        // open draws on top.
        compose.onNodeWithText("已设置0个账本可使用").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("车行").performClick()
        // The page saves on a scope of its own on the main thread (it outlives the page): its turn comes as the looper runs.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each poll runs the main looper once, then asks the service whether book 9 is now
            // stored as open.
            runBlocking { paymentService.getContractOmitSettings(7L) }.any { it.bookId == 9L && it.open }
        }
        // Popping inside runOnIdle changes the snapshot state on the UI side; the contract page is
        // drawn again and reloads the count from the server.
        compose.runOnIdle { stack.removeAt(stack.lastIndex) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已设置1个账本可使用").fetchSemanticsNodes().isNotEmpty() }
    }

    // The book's contract setting opens the page for the book's payer: another user's contracts are not bought here.
    @Test
    fun anotherUsersContractsAreNotBought() {
        open(8L)
        compose.onNodeWithText("50").performClick()
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("充值支付 30元").performClick()
        // The prompt shown for another user's target must appear, and the empty stack proves
        // nothing was pushed toward the cashier.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请先退出登录，再继续操作给自己充值").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, stack.size)
    }
}
