/*
 * Opens an empty customer list through CustomerBook and tries to save twice on 新建客户: first with
 * nothing filled in, then with a name and an invalid phone. It checks each message, and then that
 * the server holds no customer.
 */
package cn.valrorio.book.pages.book.customer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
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

/** The create page's checks: a customer with no name, or with a phone that is not a mobile number, is not saved. */
@RunWith(RobolectricTestRunner::class)
class CustomerCreateChecksTest {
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
    fun nameAndPhoneAreChecked() {
        val book = CustomerBook(compose, start)
        // No customers are passed, so the server's list starts empty and any customer that did get
        // saved would show in the final count.
        book.openCustomers()
        start.tap("新建")
        start.waitFor("新建客户")
        start.tap("保存")
        start.waitFor("请输入客户姓名")
        val fields = compose.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        // The create page is on top, so its name and phone are the last two text fields on screen.
        // With 5 fields, index 3 takes the name and 4 the phone.
        fields[count - 2].performTextInput("张三")
        fields[count - 1].performTextInput("12345678901")
        start.tap("保存")
        start.waitFor("请输入正确的客户手机号")
        // The count is read from the server rather than the screen, so a save the page did not
        // show would still fail the test.
        assertEquals(0, book.customersOnServer().size)
    }
}
