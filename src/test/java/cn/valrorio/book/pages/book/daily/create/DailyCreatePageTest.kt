/*
 * Renders the daily-bill create page (Create) inside UniPromptHost under Robolectric and checks it
 * through its navigate callback and Uni's prompt state, not through real navigation. setUp readies
 * storage and Uni, clears any modal or loading still open, and signs in user 7. Each test chooses
 * the book type with books before setContent. tearDown puts the user back to 0 and empties the
 * book list.
 */
package cn.valrorio.book.pages.book.daily.create

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class DailyCreatePageTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Makes book 1 (本店, 管理员) the only book and the last one used, with the given bookType. Each
     * test calls this before setContent, so the page is composed with that type already in place.
     */
    private fun books(bookType: String) {
        bookManagerService.initializeBooks(
            listOf(mapOf("bookId" to 1L, "bookName" to "本店", "bookRole" to "管理员", "bookType" to bookType)),
            lastBookId = 1L,
            showBookset = false
        )
    }

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Uni is one object for the whole run, so a modal left open by an earlier test is finished
        // here. Without this, the overview test's wait for a modal could pass at once on the old
        // one.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        // The user and the books go back to empty, so later test classes in the same run do not
        // inherit user 7 or book 1.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    // A new daily bill: on the 收入 tab the item row opens the income item selector of the current book.
    @Test
    fun theIncomeTabOpensTheIncomeItemSelector() {
        books("普通账本")
        // Each navigate call is recorded as its route and payload instead of opening a page, so
        // the test can see where a tap leads.
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { Create(params = emptyMap(), onNavigate = { route, payload -> routes += route to payload }) } }
        compose.waitForIdle()
        compose.onNodeWithText("日常记账").assertExists()
        compose.onNodeWithText("收入").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("收入项目").performClick()
        compose.waitForIdle()
        // single() fails if the row navigated zero times or more than once. The payload carries
        // the tab as status and the current book, whose bookId of 1 comes from books.
        assertEquals("pages/book/common/custom/items", routes.single().first)
        assertEquals("收入", routes.single().second["status"])
        assertEquals(1L, (routes.single().second["book"] as Map<*, *>)["bookId"])
    }

    // An overview book is view-only: a bill opened for editing shows no tabs and its rows refuse edits.
    @Test
    fun anOverviewBookOnlyShowsTheBill() {
        books("总览账本")
        // Only routes are kept here, since the test expects no navigation at all.
        val routes = mutableListOf<String>()
        compose.setContent {
            UniPromptHost {
                Create(
                    params = mapOf("title" to "修改账单", "bill" to mapOf("billId" to 9L, "saleStatus" to "收入", "itemName" to "房租收入", "money" to "100")),
                    onNavigate = { route, _ -> routes += route }
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("修改账单").assertExists()
        // For an overview book no tabs are drawn, so the 支出 label is absent even though the bill
        // itself is an income.
        compose.onNodeWithText("支出").assertDoesNotExist()
        compose.onNodeWithText("房租收入").performClick()
        // The tap answers with a modal instead of a route. This wait relies on setUp having
        // finished any earlier modal.
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        assertTrue(Uni.promptState.value.modal?.content.orEmpty().startsWith("总览账本仅可查看信息"))
        assertTrue(routes.isEmpty())
    }
}
