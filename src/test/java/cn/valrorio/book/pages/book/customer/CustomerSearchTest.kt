/*
 * Seeds two customers through CustomerBook and types the second one's phone into the list's search
 * box. It submits the search with the keyboard action, then waits until only that customer is
 * shown.
 */
package cn.valrorio.book.pages.book.customer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customer list's search: of the book's two customers, the one whose phone is searched is left. */
@RunWith(RobolectricTestRunner::class)
class CustomerSearchTest {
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
    fun searchFindsOneCustomer() {
        val book = CustomerBook(compose, start)
        // openCustomers returns how many text fields lie on the pages beneath the list. The list's
        // own first field, its search box, therefore sits at that index: with 2 fields below, the
        // search box is field 2.
        val fieldsBefore = book.openCustomers("王五" to "13700000001", "赵六" to "13700000002")
        start.waitFor("王五")
        start.waitFor("赵六")
        val search = compose.onAllNodes(hasSetTextAction())[fieldsBefore]
        search.performTextInput("13700000002")
        search.performImeAction()
        // Both conditions are polled together, so the wait ends only when 王五 is gone and 赵六 is
        // still shown.
        compose.waitUntil(20_000) { !start.shown("王五") && start.shown("赵六") }
    }
}
