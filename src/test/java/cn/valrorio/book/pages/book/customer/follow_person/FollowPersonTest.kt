package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** 客户 → an opened customer's 客户状态 → 公共客户: the customer leaves 我的客户 for 公共客户, where its 接待 takes it back. */
@RunWith(RobolectricTestRunner::class)
class FollowPersonTest {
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

    /** The list reloads under a loading cover, which would take the tap. */
    private fun waitLoaded() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** [text] shows once, on screen: the tab shown lists it and the others not (a row of a tab beside the shown one is
     *  off screen, where a tap would not reach it). */
    private fun shownOnce(text: String) = count(text) == 1 && runCatching { compose.onNodeWithText(text).assertIsDisplayed() }.isSuccess

    @Test
    fun aCustomerMovedToThePublicTabIsTakenBackThere() {
        val book = CustomerBook(compose, start)
        book.openCustomers("周八" to "13700000008")
        start.waitFor("周八")
        waitLoaded()
        start.tap("周八")
        start.waitFor("跟进记录")
        // The row lies below the fold of the customer's form.
        compose.onAllNodes(hasText("客户状态") and hasClickAction())[0].performScrollTo().performClick()
        // The status page lists the customer list's tabs over it: each name shows twice.
        compose.waitUntil(20_000) { count("已成交客户") == 2 }
        compose.onAllNodes(hasText("公共客户")).onLast().performClick()
        start.waitFor("确定将此客户移到公共客户吗？")
        start.tap("确定")
        // Moved, the status page and the customer's page close on the list.
        compose.waitUntil(20_000) { !start.shown("跟进记录") && count("已成交客户") == 1 }
        assertEquals("common", book.post("customer/get/customers", mapOf("bookId" to book.bookId)).single().getString("type"))

        waitLoaded()
        start.tap("公共客户")
        // 我的客户 has let it go; 公共客户 lists it.
        compose.waitUntil(20_000) { shownOnce("周八") }
        waitLoaded()
        start.tap("周八")
        start.waitFor("确定接待此客户吗？")
        start.tap("确定")
        start.waitFor("跟进记录")
        val customer = book.post("customer/get/customers", mapOf("bookId" to book.bookId)).single()
        assertEquals("my", customer.getString("type"))
        assertEquals(start.userId, customer.getLong("followPersonId"))
        Espresso.pressBack()
        // Back on the list, the page has gone to 我的客户, which lists the customer now.
        compose.waitUntil(20_000) { !start.shown("跟进记录") && shownOnce("周八") }
    }
}
