/*
 * Opens the statistics page for book 5 and checks that its tabs load lazily: the stock tab's
 * request goes out on open, and the daily tab's request only after that tab is tapped. setUp
 * closes any pending modal with an empty result and registers one book, id 5, as the last book.
 * tearDown clears the statistics tab cache, closes the server, restores user id 0 and empties the
 * books, so none of this state reaches the next test.
 */
package cn.valrorio.book.pages.book.statistics.statistics

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class StatisticsPageTest {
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
        // Completing with a default result ends any modal still pending in Uni before the page is
        // shown.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The book list holds only book 5, which is also the last book, the same id the page is
        // opened with.
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
    }

    @After
    fun tearDown() {
        // Clears the cached tab state first, so the next test starts from a first load.
        resetStatisticsTabCache()
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Strips "data=", URL-decodes as UTF-8 and AES-decrypts the recorded body into plain JSON
     * text.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The page opens on the stock tab; the daily tab then loads the book's daily statistics and
    // shows their summary.
    @Test
    fun theDailyTabLoadsTheBooksDailyStatistics() {
        server.replies["/accountBook/getBook"] = 200 to """{"code":200,"data":{"bookId":5,"bookName":"车行","bookRole":"管理员"}}"""
        // An empty stock page with lastPage true, enough for the opening tab to finish its load.
        server.replies["/bill/get/statistic/stock"] = 200 to
            """{"code":200,"data":{"bills":[],"data":{},"pageInfo":{"total":0,"pageNum":1,"pageSize":20,"lastPage":true}}}"""
        // One daily bill with a summary; allCost "3500元" is the text awaited at the end.
        server.replies["/daily/get/statistic"] = 200 to
            """{"code":200,"data":{"bills":[{"billId":"31","itemName":"门店房租","moneyStr":"-3500"}],"data":{"count":"1笔","allCost":"3500元"},"pageInfo":{"total":1,"pageNum":1,"pageSize":20,"lastPage":true}}}"""
        compose.setContent { UniPromptHost { BookStatisticsStatisticsStatisticsPage(params = mapOf("bookId" to 5L)) } }
        compose.waitUntil(20_000) { server.hits("/bill/get/statistic/stock") >= 1 }
        // Before the tab is tapped, no daily request has been made.
        assertTrue(server.hits("/daily/get/statistic") == 0)

        // onFirst takes the first node with this label, since more than one node can match.
        compose.onAllNodesWithText("日常记账").onFirst().performClick()
        compose.waitForIdle()
        compose.waitUntil(20_000) { server.hits("/daily/get/statistic") >= 1 }
        val body = sentJson("/daily/get/statistic")
        // The first daily load asks for page 1 of the same book.
        assertTrue(body, body.contains("\"bookId\":5") && body.contains("\"currentPage\":1"))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("3500元").fetchSemanticsNodes().isNotEmpty() }
    }
}
