/*
 * Submits a stock car's in/out application on a book that has an approval flow and checks the
 * order the server then holds. The flow is registered on the server before the page opens. The
 * page gets the book, bill and car through its params. After 提交申请 the test waits for onBack, then
 * reads the bill's orders back.
 */
package cn.valrorio.book.pages.book.car.churu

import android.app.Application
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
class ChuruPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Clears any modal or loading cover left in Uni by another test.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // The runtime user is set to id 7, with a nickname.
        userService.setRuntimeUser(userService.user.copy(userId = 7L, nickname = "张三"))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // An application sent through the book's approval flow waits for approval.
    @Test
    fun applicationWaitsForTheBooksFlow() {
        runBlocking {
            // The flow has to be on book 5 before the page loads, so that the page's submission
            // goes through it.
            httpManager.post<Map<String, Any?>>("churu/add/flow", mapOf("bookId" to 5L, "flowName" to "出入库审批"))
        }
        var backs = 0
        // The book is given as a managerRole member, and the bill carries the car system and
        // carport the page shows and submits.
        val params = mapOf("bookId" to 5L, "billId" to 31L, "book" to mapOf("bookId" to 5L, "managerRole" to true),
            "bill" to mapOf("carSystem" to "奥迪A6L", "carport" to "A1"))
        compose.setContent {
            UniPromptHost { BookCarChuruChuruPage(params = params, onBack = { backs++ }) }
        }
        // The car system showing means the page has composed its form from the bill param.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("奥迪A6L").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("提交申请").performClick()
        compose.waitUntil(20_000) { backs == 1 }

        val orders = runBlocking {
            httpManager.post<Map<String, Any?>>("churu/get/orders", mapOf("bookId" to 5L, "billId" to 31L))["data"] as JSONArray
        }
        // Exactly one order for bill 31: one tap of 提交申请 makes one order.
        assertEquals(1, orders.length())
        val order = orders.getJSONObject(0)
        assertEquals("待审批", order.getString("apprStatus"))
        assertEquals("出入库审批", order.getString("flowName"))
        // The carport of the bill param is carried into the stored order.
        assertEquals("A1", order.getString("carport"))
    }
}
