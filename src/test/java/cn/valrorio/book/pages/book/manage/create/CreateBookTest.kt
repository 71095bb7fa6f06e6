package cn.valrorio.book.pages.book.manage.create

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new book, made as a user makes one: the book header opens the books drawer, 新建, the default book type, the name. */
@RunWith(RobolectricTestRunner::class)
class CreateBookTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The book page's reminders open over it once it has loaded (售卖提醒, then 今日提醒); the user closes them. */
    private fun closeReminders() {
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
    }

    /** Signs in holding a book, opens the create page from the books drawer and waits until its name field takes input. */
    private fun openCreatePage() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        closeReminders()
        // The book header: the book's name and its arrow.
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("新建")
        start.tap("新建")
        start.waitFor("选择新建类型")
        start.tap("确定")
        start.waitFor("确定新建")
        // The name field opens disabled and is enabled by the route's auto-focus event once the page has opened.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().last().config.getOrNull(SemanticsProperties.Disabled) == null
        }
    }

    private fun bookNames(): List<String> = runBlocking {
        val books = getHttpManager().post<Map<String, Any?>>("accountBook/get", mapOf("userId" to start.userId))["data"] as JSONArray
        (0 until books.length()).map { books.getJSONObject(it).getString("bookName") }
    }

    // A blank name is refused with its message and nothing is sent; a name typed creates the book, which the book tab
    // then shows.
    @Test
    fun aNamedBookIsCreatedAndShownOnTheBookTab() {
        openCreatePage()
        start.tap("确定新建")
        compose.waitForIdle()
        assertEquals("请输入账本名称", Uni.promptState.value.toast?.title)
        assertEquals(listOf("二手车行"), bookNames())
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("新车行")
        start.tap("确定新建")
        compose.waitUntil(30_000) { start.shown("新车行›") && !start.shown("确定新建") }
        assertTrue(bookNames().contains("新车行"))
    }
}

private const val PHONE = "13800000051"
