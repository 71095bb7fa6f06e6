/*
 * Shows the compare selector for bill 12 in book 5 against a LocalServer whose replies are fixed
 * per path: three reports for the list, and one detail body for every report. The test waits for
 * the list, checks that the 第三方 entry is not offered, chooses the 初检 and 复检 reports and taps 开始对比.
 * It then expects a single navigation to the compare page carrying both reports, plus one detail
 * request per chosen report.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompareSelectorPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // Each reply is a status code paired with a JSON body. The three types give two entries to
        // choose and one that must stay hidden.
        server.replies["/bill/get/detectionReportList"] = 200 to """{"code":200,"data":[
            {"reportId":1,"token":"a","type":"初检","time":"05-01"},
            {"reportId":2,"token":"b","type":"复检","time":"05-02"},
            {"reportId":3,"token":"c","type":"第三方","time":"05-03"}]}"""
        // Both chosen reports get this same body, so the test checks counts, not contents.
        server.replies["/bill/get/detectionReport"] = 200 to """{"code":200,"data":{"number":"R1"}}"""
    }

    /**
     * Closes the LocalServer after each test.
     */
    @After
    fun tearDown() = server.close()

    // Two chosen reports are loaded and handed to the compare page; a third-party report is not offered.
    @Test
    fun twoChosenReportsAreCompared() {
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                Selector(params = mapOf("billId" to 12L, "bookId" to 5L), onNavigate = { path, params -> routes += path to params })
            }
        }
        // The page has loaded once a node reads 初检报告; until then the clicks below would find
        // nothing to tap.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("初检报告")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("第三方报告")).fetchSemanticsNodes().size)
        compose.onNodeWithText("初检报告").performClick()
        compose.onNodeWithText("复检报告").performClick()
        // Index 0 takes the first node when more than one reads 开始对比.
        compose.onAllNodesWithText("开始对比")[0].performClick()
        compose.waitUntil(20_000) { routes.isNotEmpty() }
        val (route, params) = routes.single()
        assertEquals("pages/book/car/detection/compare/compare/compare", route)
        assertEquals(2, (params["compareList"] as List<*>).size)
        // hits counts requests to the path, so 2 means one detail request per chosen report.
        assertEquals(2, server.hits("/bill/get/detectionReport"))
    }
}
