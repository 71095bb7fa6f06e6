/*
 * Walks the launched app from a signed-in main page with a newly created book, through the book's
 * 管理 and 管理账本成员 pages, into 历史成员, and checks that the empty-history text shows and the loading
 * prompt clears. Each step waits for its text before tapping it, so a page that is still loading
 * fails the wait instead of taking a stray tap.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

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

/** 历史成员, opened from 管理账本成员: its members load and the loading shown over the load goes. */
@RunWith(RobolectricTestRunner::class)
class HistoryMembersTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // Prompts are kept by Uni across the tests of one run; a modal or loading left by an
        // earlier test would cover these pages.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theLoadingGoesOnceTheHistoryHasLoaded() {
        // The block gets the signed-in user's id and creates the book 二手车行 for that user before
        // the main page is waited on.
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.closeBookPrompts()
        app.waitFor("二手车行›")
        app.tap("二手车行›")
        app.waitFor("管理")
        app.tap("管理")
        app.waitFor("管理账本成员")
        app.tap("管理账本成员")
        app.waitFor("历史成员")
        // The row takes taps only once the loading shown over the member list is gone.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.waitOutTheRouter()
        app.tap("历史成员")
        // The book has no former members: the page says so once it has loaded.
        app.waitFor("无搜索成员")
        // This wait is the check: if the loading never clears, waitUntil times out after 20
        // seconds and fails the test.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
    }
}

private const val PHONE = "13800004506"
