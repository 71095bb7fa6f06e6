package cn.valrorio.book.pages.book.customer

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.util.RouterUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 客户 → the list → two customers added on the create page (once without a phone: its message) → both listed →
 *  one opened and followed up. */
@RunWith(RobolectricTestRunner::class)
class CustomerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private lateinit var book: CustomerBook

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
        book = CustomerBook(compose, start)
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The last text field on screen: the top page's last one. */
    private fun lastField(fromEnd: Int = 1) = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - fromEnd] }

    /** The router drops a page opened or closed within 500 ms (wall clock) of the same one as a double tap; a warm test JVM
     *  taps faster than a user: it waits until the router's last ones (RouterUtil.routeGuardMap) are that old. */
    private fun waitOutRouteGuard() = compose.waitUntil(5_000) {
        val opened = RouterUtil::class.java.getDeclaredField("routeGuardMap").apply { isAccessible = true }.get(null) as Map<*, *>
        opened.values.all { System.currentTimeMillis() - (it as Long) >= 500 }
    }

    private fun addCustomer(name: String, phone: String) {
        // The list reloads under a loading cover, which would take the tap on 新建.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        start.tap("新建")
        start.waitFor("新建客户")
        lastField(2).performTextInput(name)
        if (phone.isNotEmpty()) lastField().performTextInput(phone)
        start.tap("保存")
    }

    @Test
    fun addTwoCustomersAndFollowOneUp() {
        book.openCustomers()
        start.waitFor("暂无客户")

        addCustomer("张三", "")
        start.waitFor("请输入客户手机号")
        lastField().performTextInput("13912345678")
        start.tap("保存")
        compose.waitUntil(20_000) { !start.shown("新建客户") && start.shown("张三") }

        waitOutRouteGuard()
        addCustomer("李四", "13912345679")
        compose.waitUntil(20_000) { !start.shown("新建客户") && book.customersOnServer().size == 2 }
        // The list keeps the row on top in place when the new one comes in above it: the user scrolls up to it.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("张三"))).let { lists ->
                lists[lists.fetchSemanticsNodes().size - 1].performScrollToIndex(0)
            }
            start.shown("李四") && start.shown("张三")
        }
        assertEquals(listOf("李四", "张三"), book.customersOnServer().map { it.getString("nickname") })

        waitOutRouteGuard()
        start.tap("张三")
        start.waitFor("跟进记录")
        start.tap("跟进记录")
        start.waitFor("添加跟进记录")
        start.tap("添加跟进记录")
        start.waitFor("跟进方式")
        lastField().performTextInput("想看一台SUV")
        start.tap("保存")
        start.waitFor("想看一台SUV")
        start.waitFor("第1次跟进")
        val customerId = book.customersOnServer().first { it.getString("nickname") == "张三" }.getLong("id")
        val records = book.post("customer/get/followRecords", mapOf("bookId" to book.bookId, "customerId" to customerId))
        assertEquals(listOf("想看一台SUV"), records.map { it.getString("details") })
    }
}
