/*
 * Runs the full launch through LauncherStart, with a book already made for the user on the server
 * before sign-in. It then opens 管理企业 from 我的 twice. The first time, the 管理店铺 tab is chosen and the
 * page is left with back. The second time, the page must open on its book tab again. That tab is
 * detected by BOOK_TAB_ROW, a row label that leaves the screen once the shop tab is chosen.
 */
package cn.valrorio.valrorio.pages.manager

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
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

/**
 * The 管理企业 page (pages/manager/manager), opened from 我的 as a book's creator opens it: 我的 asks for its 账本账套 tab
 * (index 0), whatever tab the user chose on an earlier visit.
 */
@RunWith(RobolectricTestRunner::class)
class ManagerPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        // Clears a modal or loading that an earlier test left in Uni before the app is launched.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    @Test
    fun reopenedFromMyPageItShowsTheBookTabAfterTheShopTabWasChosen() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        compose.onAllNodes(hasContentDescription("我的"))[0].performClick()
        start.waitFor("管理企业")
        // The 管理企业 entry is scrolled into view before the click.
        start.node("管理企业").performScrollTo().performClick()
        start.waitFor(BOOK_TAB_ROW)
        // The tab bar is the top page's: the last 管理店铺 on screen.
        compose.onAllNodes(hasText("管理店铺")).onLast().performClick()
        // The book tab's row gone means the shop tab is now drawn.
        compose.waitUntil(20_000) { !start.shown(BOOK_TAB_ROW) }
        // The page was just opened. A back press within the router's guard would be dropped, so
        // the guard is waited out first.
        start.waitOutTheRouter()
        Espresso.pressBack()
        // 账本账套 gone means the manager page has closed.
        compose.waitUntil(20_000) { !start.shown("账本账套") }
        // The close just happened, so the guard is waited out again, or the reopening tap would be
        // dropped.
        start.waitOutTheRouter()
        start.node("管理企业").performScrollTo().performClick()
        start.waitFor(BOOK_TAB_ROW)
    }

    private companion object {
        const val PHONE = "13800000081"
        const val BOOK_TAB_ROW = "车辆年检保险到期等提醒权限"
    }
}
