/*
 * Renders the My tab for one tip type against a StandInServer and checks both its filtering and
 * its navigation. setUp points the app at the server through the "valrorio.server" system
 * property, initialises storage and Uni, clears prompts and sets the runtime user to 7; tearDown
 * undoes each of these. The test seeds two customers of book 5 with different tipType values and
 * shows My with tipType "alarm". It waits for the matching row, checks that the other row is
 * absent, then taps the row and reads the single route it records.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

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
import kotlinx.coroutines.runBlocking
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        // The property carries the server's base URL for the requests that follow, and tearDown
        // clears it so that later tests do not inherit it.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        // userService outlives a single test, so tearDown puts the user id back to 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theTabListsItsTipCustomersAndOneOpens() {
        runBlocking {
            // Only the first customer has tipType "alarm"; the second is the one the tab must
            // leave out.
            httpManager.post<Map<String, Any?>>("customer/add/customer", mapOf("bookId" to 5L, "nickname" to "张先生", "tipType" to "alarm"))
            httpManager.post<Map<String, Any?>>("customer/add/customer", mapOf("bookId" to 5L, "nickname" to "李女士", "tipType" to "order"))
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                My(
                    isActive = true,
                    bookId = 5L,
                    tipType = "alarm",
                    title = "跟进客户",
                    onNavigate = { route, params -> routes += route to params }
                )
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("张先生")).fetchSemanticsNodes().isNotEmpty() }
        // This check runs only after the alarm row has appeared, so an empty result means the row
        // was filtered out rather than not yet loaded.
        assertTrue(compose.onAllNodes(hasText("李女士")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("张先生").performClick()
        compose.waitForIdle()
        // single() also fails if the tap navigated more than once.
        assertEquals("pages/book/customer/create/create", routes.single().first)
        assertEquals("张先生", (routes.single().second["customer"] as Map<*, *>)["nickname"])
    }
}
