/*
 * Renders the account flow-records page for account 2, with canned replies for both its records
 * request and its balance data. It checks that the records request names the account and page 1.
 * It then checks the record row, the account title and the colour of the pay status. setUp follows
 * the other statistics tests and also initialises dbManager for the local database. A file-level
 * helper counts nodes with a given text, so the scroll loop can poll without failing while nothing
 * matches yet.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.SecurityService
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
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InvestmentPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Recovers the plain JSON the page sent: strip "data=", URL-decode as UTF-8, then AES-decrypt.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The account's flow records are loaded for the account the page was opened with and listed
    // under the account's title.
    @Test
    fun anAccountsFlowRecordsAreListed() {
        // A single record, with isLastPage true and total 1, so the reply describes one complete
        // page.
        server.replies["/accountBook/get/investment/records/v2"] = 200 to
            """{"code":200,"data":{"list":[{"id":31,"billId":11,"itemType":"收入","itemName":"首期投资","itemMoney":5000,"itemMoneyStr":"5,000","person":"小李","updateTime":"2026-12-01 10:00","payType":"现金"}],"isLastPage":true,"total":1}}"""
        // Balance data for the stat card above the list, answered alongside the records request.
        server.replies["/accountBook/get/investment/data/v2"] = 200 to """{"code":200,"data":{"balance":{"name":"5000","value":5000}}}"""
        compose.setContent {
            UniPromptHost {
                BookStatisticsInvestmentInvestmentInvestmentPage(
                    params = mapOf("account" to mapOf("id" to 2L, "name" to "现金", "itemName" to "现金"))
                )
            }
        }
        compose.waitUntil(20_000) { server.hits("/accountBook/get/investment/records/v2") >= 1 }
        val body = sentJson("/accountBook/get/investment/records/v2")
        // accountId comes from the id in the page's account params, and a fresh load asks for page
        // 1.
        assertTrue(body, body.contains("\"accountId\":2") && body.contains("\"currentPage\":1"))
        // The record row sits under the stat card and the filters, so the list is scrolled to it.
        compose.waitUntil(20_000) {
            // runCatching swallows the failure when no scrollable node exists yet, so each poll
            // retries the scroll to index 2, the row below the card and the filters, until the
            // list is composed.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2) }
            compose.onAllNodesWithTextCount("首期投资") > 0
        }
        compose.onNodeWithText("现金流水").assertExists()
        // Its pay status (付款, nothing owed) is gray, not in the amount's colour.
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult passes the node's layout results to the lambda, which collects them
        // into layouts. useUnmergedTree finds the text node itself rather than a merged parent.
        compose.onNodeWithText("付款", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // single() also fails unless exactly one layout was produced; 0xFF8B8B8B is the opaque
        // gray expected for a settled status.
        assertEquals(Color(0xFF8B8B8B), layouts.single().layoutInput.style.color)
    }
}

/**
 * Returns a count instead of asserting, so a poll gets 0 rather than an exception while the row is
 * unloaded or off screen.
 */
private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
