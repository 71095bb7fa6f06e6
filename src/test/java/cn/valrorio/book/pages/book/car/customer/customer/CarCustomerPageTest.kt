/*
 * Drives the car customer page inside UniPromptHost against a StandInServer. A bill is created on
 * the server for user 7 and book 5, its BillService is registered under that bill id, and the page
 * is shown with both ids. The test taps 请选择, answers the recorded bind_customer navigation by
 * firing its callbackId with a customer, and taps 保存. It then checks the customer in the
 * registered BillService and in the server's bill detail. setUp must run before any request, since
 * it points valrorio.server at the server and sets user 7; tearDown clears both.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class CarCustomerPageTest {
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
        // User 7 matches the userId posted in the test's requests, and tearDown puts it back to 0
        // so later tests do not run as this user.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // A customer picked on the bind page is bound to the saved car and written back to its bill.
    @Test
    fun pickedCustomerIsBoundToTheCar() {
        val billId = runBlocking {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "奥迪A6L"))["data"] as JSONObject).getLong("billId")
        }
        val billService = BillService.getInstance()
        // The page is expected to reach this same instance through the registry, which is what
        // lets the assertion on billService.bill see the picked customer.
        getServiceRegistry().setBillService(billId, billService)
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarCustomerCustomerCustomerPage(
                    params = mapOf("bookId" to 5L, "billId" to billId, "routeBillId" to billId, "saleInfo" to mapOf("salePerson" to mapOf("name" to "张三", "userId" to 7L))),
                    onBack = { backs++ },
                    onNavigate = { route, payload -> routes += route to payload }
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("请选择").performClick()
        compose.waitForIdle()
        // single() also fails if tapping 请选择 navigated zero times or more than once.
        assertEquals("pages/book/car/customer/bind_customer/bind_customer", routes.single().first)
        // Answers the page through the callbackId it put in its navigation payload, with customer
        // 21, 王先生.
        EventUtil.fire(routes.single().second["callbackId"] as String, mapOf("customerId" to 21L, "nickname" to "王先生"))
        compose.waitForIdle()
        compose.onAllNodesWithText("王先生").onFirst().assertExists()
        compose.onNodeWithText("保存").performClick()
        // The save counts as done only when the page calls onBack once; the 20 s limit covers the
        // server round trip.
        compose.waitUntil(20_000) { backs == 1 }

        assertEquals("王先生", billService.bill.customer.nickname)
        val bill = runBlocking {
            httpManager.post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to 7L, "billId" to billId, "bookId" to 5L))["data"] as JSONObject
        }
        assertEquals(21L, bill.getLong("customerId"))
    }
}
