/*
 * Drives the shop book page against a StandInServer that each test starts and stops. setUp
 * publishes the server's base URL, initialises storage, Uni and the database with the application,
 * closes any modal or loading prompt, and signs in user 7. The test then adds a shop and a book
 * through getHttpManager, renders the page with empty params and switches the book on. Last, it
 * reads the shop's record back from the server to check the binding. openShop must run before
 * setContent, because the page is given no shop in its params.
 */
package cn.valrorio.shop.pages.shop.manage.books

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ShopManageBooksPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        // Uni is reached statically, so its prompt state outlives a single test; closing the modal
        // with a default result and hiding loading starts each test without a prompt left over.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // Every request in these tests names userId 7, so the runtime user gets the same id;
        // tearDown puts it back to 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Returns false instead of failing when nothing matches, unlike onNodeWithText, so it can be
     * polled inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        // Extra fields are joined with Map plus, where a later key wins, so a caller's pair could
        // also replace userId or storeName.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        // Both steps are asserted, so a failed setup stops here rather than at a later 20-second
        // wait.
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The shop's record as the server holds it.
    private fun store(storeId: Long): JSONObject = runBlocking {
        // The response's data entry is cast straight to JSONObject; a missing entry fails the
        // cast.
        getHttpManager().post<Map<String, Any?>>("stores/get/info", mapOf("storeId" to storeId))["data"] as JSONObject
    }

    // The user's books are listed; a book switched on becomes the shop's book for its customers.
    @Test
    fun aBookSwitchedOnIsBoundToTheShop() {
        val storeId = openShop()
        val bookId = runBlocking {
            val added = getHttpManager().post<Map<String, Any?>>("accountBook/add", mapOf("userId" to 7L, "bookName" to "一号账本", "bookRole" to "管理员"))
            // The local book list is refreshed before the page is composed, so the new book is
            // already there when the page reads it.
            assertTrue(bookService.refreshBooks())
            (added["data"] as JSONObject).getLong("bookId")
        }
        compose.setContent { ShopManageBooksPage(params = emptyMap()) }
        // The timeout is in milliseconds; polling ends as soon as the book's name appears.
        compose.waitUntil(20_000) { shown("一号账本") }
        // The row's switch, then its two type cells, close the list of clickable cells.
        val cells = compose.onAllNodes(hasClickAction())
        // With seven clickable nodes, for example, size minus 3 is index 4, the switch of the last
        // row; this relies on the new book being the last row.
        cells[cells.fetchSemanticsNodes().size - 3].performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "绑定成功" }
        // The record is fetched again for each assertion; the type "my" is expected along with the
        // bound book id.
        assertEquals(bookId, store(storeId).getLong("bookId"))
        assertEquals("my", store(storeId).getString("type"))
    }
}
