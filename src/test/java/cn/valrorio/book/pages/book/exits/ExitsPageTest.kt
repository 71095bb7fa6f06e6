/*
 * Composes the 退库车辆 page on its own under Robolectric against a server started for each test.
 * Bills are posted through httpManager, and the test checks that the page counts and lists only
 * the current book's cars. setUp starts the server and sets the valrorio.server property to its
 * address before storage, Uni and the database are initialised. tearDown stops the server, clears
 * the property and resets the user.
 */
package cn.valrorio.book.pages.book.exits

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
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.bookManagerService
import kotlinx.coroutines.runBlocking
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
class ExitsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        // The property is set before any request is made and cleared in tearDown, so later classes
        // do not see this server's address.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theBooksExitCarsAreCountedAndListed() {
        // The current book is 5, so of the two cars posted below only the first belongs to it. The
        // car in book 6 checks that other books are left out of the count: 共1辆, not 共2辆.
        bookManagerService.currentBookId = 5L
        runBlocking {
            httpManager.post<Map<String, Any?>>("bill/add/bill", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "奥迪A6", "saleStatus" to "库存"))
            httpManager.post<Map<String, Any?>>("bill/add/bill", mapOf("userId" to 7L, "bookId" to 6L, "carSystem" to "别的账本", "saleStatus" to "库存"))
        }
        compose.setContent { UniPromptHost { BookExitsExitsPage() } }
        // Waits up to 20 s for the count, which only appears once the page has loaded its cars.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("共1辆", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("-- 没有更多了 --").assertExists()
        // The current book goes back to 0, so the next test does not start in book 5.
        bookManagerService.currentBookId = 0L
    }
}
