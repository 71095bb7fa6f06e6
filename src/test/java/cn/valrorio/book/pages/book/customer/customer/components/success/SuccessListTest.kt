/*
 * Drives the Success list for book 3 against a LocalServer whose replies are canned per path: one
 * sold customer and a count of 1. The test waits for the list request to be hit and then for the
 * row. It decrypts the captured request body to check that it carried bookId 3 and type "sold",
 * then taps the row to see which route opens. setUp readies storage, the database and Uni and sets
 * user 7; tearDown closes the server.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.SecurityService
import java.net.URLDecoder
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuccessListTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        server.replies["/customer/get/soldCustomers"] = 200 to
            """{"code":200,"data":{"list":[{"id":21,"nickname":"张先生","type":"sold"}],"condition":{"isLastPage":true,"totalNums":1}}}"""
        server.replies["/customer/get/soldData"] = 200 to """{"code":200,"data":{"count":1}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    /**
     * The body is form text of the shape "data=<url-encoded ciphertext>". The prefix is dropped,
     * the rest is URL-decoded as UTF-8 and then decrypted. For a path that was never hit, orEmpty
     * gives an empty input.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    @Test
    fun theSoldCustomersOfTheBookAreListedAndOpenTheCustomer() {
        var opened: Pair<String, Map<String, Any>>? = null
        compose.setContent {
            Success(selected = true, bookId = 3L, listUiState = CustomerListUiState(), onNavigate = { route, params -> opened = route to params })
        }
        // hits counts requests per path; a count above zero means the body that sentJson reads has
        // been recorded.
        compose.waitUntil(20_000) { server.hits("/customer/get/soldCustomers") > 0 }
        // The answer is read off the main thread, so the row is waited for.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("张先生").fetchSemanticsNodes().isNotEmpty() }
        val sent = sentJson("/customer/get/soldCustomers")
        // The decoded JSON is passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(sent, sent.contains("\"bookId\":3") && sent.contains("\"type\":\"sold\""))

        compose.onNodeWithText("张先生").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/customer/create/create", opened!!.first)
    }
}
