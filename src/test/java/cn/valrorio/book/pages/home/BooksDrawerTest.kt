package cn.valrorio.book.pages.home

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The books drawer, opened by the book header: the user's books, one tapped becoming the book the tab shows. */
@RunWith(RobolectricTestRunner::class)
class BooksDrawerTest {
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

    @Test
    fun aBookTappedInTheDrawerBecomesTheTabsBook() {
        start.openMainPage(PHONE) { userId ->
            listOf("二手车行", "城东车城").forEach { name ->
                getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to name))
            }
        }
        closeReminders()
        // The book header names the current book, with an arrow after it.
        compose.waitUntil(20_000) { start.shown("二手车行›") || start.shown("城东车城›") }
        val (current, other) = if (start.shown("二手车行›")) "二手车行" to "城东车城" else "城东车城" to "二手车行"
        start.tap("$current›")
        start.waitFor(other)
        start.tap(other)
        // The drawer closes and the header names the book picked.
        compose.waitUntil(20_000) { !start.shown("新建") && start.shown("$other›") && !start.shown(current, substring = true) }
    }
}

private const val PHONE = "13800000052"
