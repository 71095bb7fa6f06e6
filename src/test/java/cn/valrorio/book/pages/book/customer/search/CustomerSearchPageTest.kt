/*
 * Checks that the search page lists the customers handed to it and opens one. The test seeds a
 * customer of book 5 on a StandInServer and runs the server's search by phone. It passes the
 * returned JSONArray to the page as "mys", next to a book map with role 管理员. Tapping the row must
 * record exactly one navigation to the create page, carrying that customer's nickname. setUp and
 * tearDown point requests at the server and then clear the property.
 */
package cn.valrorio.book.pages.book.customer.search

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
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
class CustomerSearchPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun customersFoundOnTheServerAreListedAndOneOpens() {
        val customers = runBlocking {
            httpManager.post<Map<String, Any?>>("customer/add/customer", mapOf("bookId" to 5L, "nickname" to "王先生", "phone" to "13800138000"))
            httpManager.post<Map<String, Any?>>("customer/search/customers", mapOf("bookId" to 5L, "search" to "13800138000"))
        }
        // The search reply's data is cast to JSONArray; a reply of any other shape fails here with
        // a ClassCastException before the page is shown.
        val found = customers["data"] as JSONArray
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                BookCustomerSearchSearchPage(
                    params = mapOf("book" to mapOf("bookId" to 5L, "bookRole" to "管理员"), "mys" to found),
                    onNavigate = { path, params -> routes += path to params },
                )
            }
        }
        // performScrollTo brings the row into view first, so the click lands on a laid-out node.
        compose.onNodeWithText("王先生").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("pages/book/customer/create/create", routes.single().first)
        // The customer param is read as a generic Map, so only its nickname entry is checked.
        assertEquals("王先生", (routes.single().second["customer"] as Map<*, *>)["nickname"])
    }
}
