package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A car's 销售客户, from its page: the customer bound to the car edited on the sale info page's 客户资料 tab (its level
 * and phone), saved on the customer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CarCustomerEditTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    private var customerId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    private fun customer(): JSONObject = runBlocking {
        getHttpManager().post<Map<String, Any?>>("customer/get/customer", mapOf("bookId" to app.bookId, "id" to customerId))["data"] as JSONObject
    }

    @Test
    fun theCarsCustomerEditedOnItsSaleInfoIsSaved() {
        // The car is bound to a customer of the book (filled in once the book is there).
        val car = linkedMapOf<String, Any?>()
        app.openStockCar("13800000337", car) { userId, bookId ->
            val added = getHttpManager().post<Map<String, Any?>>("customer/add/customer",
                mapOf("userId" to userId, "bookId" to bookId, "nickname" to "王先生", "phone" to "13800138000"))
            customerId = (added["data"] as JSONObject).getLong("id")
            car["customer"] = mapOf("customerId" to customerId, "id" to customerId, "nickname" to "王先生", "phone" to "13800138000")
        }
        // The basic tab's list (header, the car's rows, then the footer with 销售客户): the user scrolls to its footer
        // (a rerun in the same process may find the page where the last run left it).
        val basic = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and
            hasAnyDescendant(hasText("首次上牌"))
        compose.waitUntil(20_000) { app.shown("销售客户") || compose.onAllNodes(basic).fetchSemanticsNodes().isNotEmpty() }
        if (!app.shown("销售客户")) compose.onAllNodes(basic)[0].performScrollToIndex(2)
        app.waitFor("销售客户")
        app.tap("销售客户")
        app.waitFor("客户资料")
        // Three stars for the level; a phone number the page refuses, then a right one.
        compose.onAllNodes(hasText("☆"))[2].performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("★")).fetchSemanticsNodes().size == 3 }
        compose.onNode(hasSetTextAction() and hasText("13800138000")).performTextReplacement("1390013")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        app.waitFor("请输入正确的客户手机号")
        compose.onNode(hasSetTextAction() and hasText("1390013")).performTextReplacement("13900139000")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("客户资料") }
        compose.waitUntil(20_000) { customer().optString("phone") == "13900139000" && customer().optInt("level") == 3 }
    }
}
