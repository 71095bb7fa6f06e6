package cn.valrorio.book.pages.book.customer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The customer tests' start: signed in holding a book made on the server, then 客户 tapped on the book page. */
internal class CustomerBook(private val compose: ComposeTestRule, private val start: LauncherStart) {
    var bookId = 0L
        private set

    /** Opens the customer list, [customers] (name to phone) added to the book as from another device, to the list
     *  [type] names. Returns how many text fields the pages below the list hold: the list's own come after them. */
    fun openCustomers(vararg customers: Pair<String, String>, type: String = "my"): Int {
        start.openMainPage(PHONE) { userId ->
            val created = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            customers.forEach { (name, phone) ->
                getHttpManager().post<Map<String, Any?>>(
                    "customer/add/customer",
                    mapOf("userId" to userId, "bookId" to bookId, "type" to type, "nickname" to name, "phone" to phone)
                )
            }
        }
        // The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded, over whatever page is open by then.
        start.closeBookPrompts()
        start.waitFor("客户")
        val fieldsBefore = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        start.tap("客户")
        start.waitFor("我的客户")
        return fieldsBefore
    }

    fun post(path: String, params: Map<String, Any?>): List<JSONObject> = runBlocking {
        val list = getHttpManager().post<Map<String, Any?>>(path, params)["data"] as JSONArray
        (0 until list.length()).map { list.getJSONObject(it) }
    }

    fun customersOnServer(): List<JSONObject> = post("customer/get/customers", mapOf("bookId" to bookId, "type" to "my"))
}

private const val PHONE = "13800000029"
