/*
 * Composes the stock statistics panel for book 5 against a canned reply to
 * /bill/get/statistic/stock. It checks the first request, for page 1 of that book, and the summary
 * text rendered from the reply. setUp creates the server, initialises storage, Uni and the
 * database, hides the loading mask and sets user id 7; tearDown closes the server and sets the id
 * back to 0.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performScrollToIndex
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.SecurityService
import org.junit.After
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
class StockPanelTest {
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
     * Recovers the plain JSON the panel sent: strip "data=", URL-decode as UTF-8, AES-decrypt.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The first activation loads page 1 of the book's stock statistics and shows its summary.
    @Test
    fun theBooksStockStatisticsAreLoadedWithTheirSummary() {
        // An empty bill list on a last page, plus the summary fields the panel shows.
        server.replies["/bill/get/statistic/stock"] = 200 to
            """{"code":200,"data":{"bills":[],"data":{"stockCars":"3辆","allCost":"90000元"},"pageInfo":{"total":0,"pageNum":1,"pageSize":20,"lastPage":true}}}"""
        compose.setContent { UniPromptHost { CashbookStatisticsStockPanel(bookId = 5L) } }
        compose.waitUntil(20_000) { server.hits("/bill/get/statistic/stock") >= 1 }
        val body = sentJson("/bill/get/statistic/stock")
        // The panel's first load is for page 1 of book 5.
        assertTrue(body, body.contains("\"bookId\":5") && body.contains("\"currentPage\":1"))
        compose.waitUntil(20_000) {
            // runCatching lets early polls pass while no scrollable list exists; once one does,
            // index 1 brings the summary into composition.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1) }
            compose.onAllNodes(hasText("3辆")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
