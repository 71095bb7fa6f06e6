/*
 * Checks that a customer seeded with type "lost" is listed under 已流失客户. A CustomerBook seeds the
 * customer through the launched app, the tab is tapped, and the test waits for the row before
 * asserting it is displayed. setUp clears any modal or loading state left on the shared Uni object
 * before building LauncherStart, and tearDown closes it.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.book.pages.book.customer.CustomerBook
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 客户 → 已流失客户: the book's customer marked lost is listed there. */
@RunWith(RobolectricTestRunner::class)
class FailTabTest {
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

    @Test
    fun aLostCustomerShowsInTheLostTab() {
        val book = CustomerBook(compose, start)
        book.openCustomers("周八" to "13700000004", type = "lost")
        start.tap("已流失客户")
        // The row is waited for before the assertion because the tab's list fills in only after
        // the tap.
        start.waitFor("周八")
        compose.onNodeWithText("周八").assertIsDisplayed()
    }
}
