/*
 * Drives the whole app through LauncherStart as a user whose setup creates one account book, 二手车行.
 * The test goes from the 发现 tab into the battery report, then into its query records, swipes to
 * that book's page and taps its 查询人 entry. Success is measured by counting nodes that show the
 * report page's title: one after the first open and two after the tap, which means a second report
 * page is up while the first is still in the tree.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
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
 * 发现 → 新能源车电池报告 → 查询记录: on a book's battery records, the filter bar's add-car entry (its first, 查询人) opens
 * the battery report's query page again.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryAddCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // Settles any modal left open by an earlier test as cancelled and hides any loading
        // prompt, before LauncherStart opens the app on this rule.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /**
     * Counts nodes whose text equals the report page's title. The test treats it as a page count:
     * 1 after opening the report, 2 once 查询人 has opened it again.
     */
    private fun reportPages() = compose.onAllNodes(hasText("新能源车电池报告查询")).fetchSemanticsNodes().size

    @Test
    fun theAddCarEntryOpensTheBatteryReport() {
        // The lambda receives the signed-in user's id and creates the account book that the
        // records later list as a page of its own.
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.closeBookPrompts()
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        app.waitFor("新能源车电池报告")
        // Index 0 takes the first node with this text, and performScrollTo brings it into view so
        // the click lands on it.
        compose.onAllNodes(hasText("新能源车电池报告"))[0].performScrollTo().performClick()
        // Waits up to 20 s until exactly one report title is present.
        compose.waitUntil(20_000) { reportPages() == 1 }
        // Called between a tap that navigated and the next navigating tap, as again before 查询人.
        app.waitOutTheRouter()
        // onLast takes the last match in tree order if 查询记录 appears more than once.
        compose.onAllNodes(hasText("查询记录")).onLast().performClick()
        // The records open on 个人查询: the user swipes to the book's page (again if the book list came in under the swipe).
        app.waitFor("二手车行")
        // On each poll where 查询人 is not yet shown, it swipes left on the last scrollable that
        // holds 模糊搜索, then reports whether 查询人 is shown. A swipe that missed is simply repeated on
        // the next poll, within the 20 s.
        compose.waitUntil(20_000) {
            if (!app.shown("查询人")) compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("模糊搜索"))).onLast().performTouchInput { swipeLeft() }
            app.shown("查询人")
        }
        app.waitOutTheRouter()
        app.tap("查询人")
        // Passes only once a second report title appears.
        compose.waitUntil(20_000) { reportPages() == 2 }
    }
}

/**
 * Phone number this test signs in with through openMainPage.
 */
private const val PHONE = "13800005746"
