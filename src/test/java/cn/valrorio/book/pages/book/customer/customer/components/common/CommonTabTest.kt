package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import cn.valrorio.book.pages.book.customer.CustomerBook
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 客户 → 公共客户: the book's public customer is listed there; 接待 makes it the user's own and opens it; back on the
 *  list, 我的客户 shows it. */
@RunWith(RobolectricTestRunner::class)
class CommonTabTest {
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
    fun aPublicCustomerShowsInThePublicTabAndIsTakenOver() {
        val book = CustomerBook(compose, start)
        book.openCustomers("孙七" to "13700000003", type = "common")
        start.tap("公共客户")
        start.waitFor("孙七")
        compose.onNodeWithText("孙七").assertIsDisplayed()

        start.tap("孙七")
        start.waitFor("确定接待此客户吗？")
        start.tap("确定")
        start.waitFor("跟进记录")
        val customer = book.post("customer/get/customers", mapOf("bookId" to book.bookId)).single()
        assertEquals("my", customer.getString("type"))
        // Back on the list, the page has gone to 我的客户, which lists the customer now.
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("跟进记录") }
        start.waitFor("孙七")
        compose.onNodeWithText("孙七").assertIsDisplayed()
    }
}
