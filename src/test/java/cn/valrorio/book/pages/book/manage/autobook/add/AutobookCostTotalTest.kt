/*
 * Drives the whole app through LauncherStart instead of a single page: it signs in with a book
 * created over HTTP, then goes from the book drawer's 管理 down to the autobook add page by tapping
 * visible text. setUp clears any modal or loading cover left by earlier tests before it builds the
 * launcher, and tearDown closes it. The cost form is found the same way as in the single-page
 * test, by an ancestor that holds 支出项目 but not 收入项目.
 */
package cn.valrorio.book.pages.book.manage.autobook.add

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
 * 管理's 新上架车辆自动记账 switched on, its 点击选择: a cost with a second account (添加账户), amounts 0.1 and 0.2; the total
 * reads 0.3元.
 */
@RunWith(RobolectricTestRunner::class)
class AutobookCostTotalTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        // Built for each test on an empty compose rule, because the launcher supplies the content
        // itself.
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    /** The top page's [text] (pages opened lie over the ones below, the top one last). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    @Test
    fun twoDecimalAmountsAddUpToAPlainTotal() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        start.tap("二手车行›")
        start.waitFor("管理")
        start.tap("管理")
        start.waitFor("新上架车辆自动记账")
        // The row may lie below the visible area, so it is scrolled to before it is clicked.
        compose.onAllNodes(hasText("新上架车辆自动记账")).onLast().performScrollTo().performClick()
        // The switch page's title and switch row lie over 管理's row; once loaded, its switch is turned on.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("新上架车辆自动记账")).fetchSemanticsNodes().size >= 3 }
        // A loading cover would take the tap on the switch, so the test waits until it is gone.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        tap("新上架车辆自动记账")
        start.waitFor("点击选择")
        tap("点击选择")
        start.waitFor("添加账户")
        tap("添加账户")
        val costForm = hasAnyAncestor(hasAnyDescendant(hasText("支出项目")) and !hasAnyDescendant(hasText("收入项目")))
        // The second amount field appears only after 添加账户, so the test waits for two editable
        // fields in the cost form.
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction() and costForm).fetchSemanticsNodes().size >= 2 }
        compose.onAllNodes(hasSetTextAction() and costForm)[0].performTextInput("0.1")
        compose.onAllNodes(hasSetTextAction() and costForm)[1].performTextInput("0.2")
        // Added as binary doubles, 0.1 and 0.2 give 0.30000000000000004, so this wait holds only
        // if the page shows the sum as the plain 0.3.
        start.waitFor("0.3元")
    }
}

/**
 * A number of its own, separate from the other tests' numbers.
 */
private const val PHONE = "13800005931"
