/*
 * Signs in through LauncherStart with one phone. Inside openMainPage's setup lambda, it makes a
 * second account over HTTP with another phone: it requests a code, logs in with the code the
 * server reports, creates that user's book, adds an inventory bill and publishes it for wholesale.
 * The first user then opens 发现 → 全国批发 and must see the other user's car, checked by its model text
 * and price.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 发现 → 全国批发: the cars other users published show in the list. */
@RunWith(RobolectricTestRunner::class)
class OtherUsersCarsTest {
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
    fun tearDown() = start.close()

    @Test
    fun anotherUsersPublishedCarShowsInTheList() {
        start.openMainPage(PHONE) {
            // Another dealer, signed in elsewhere, publishes a car of their book.
            val http = getHttpManager()
            // Requests a login code for OTHER, which codeFor reads back from the server for
            // user/login.
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to OTHER))
            // This response's data is read as a JSONObject, and the new user's id sits at
            // data.user.userId.
            val other = ((http.post<Map<String, Any?>>("user/login", mapOf("phone" to OTHER, "code" to start.server.codeFor(OTHER)))["data"]
                as JSONObject).getJSONObject("user")).getLong("userId")
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to other, "bookName" to "对面车行"))["data"]
                as JSONObject).getLong("bookId")
            // The bill is added as 二手车 with saleStatus 库存 and the full car system, and its billId
            // ties the wholesale publication to it.
            val billId = (http.post<Map<String, Any?>>("bill/add", mapOf("userId" to other, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "奔驰C级 2021款 C260L", "saleStatus" to "库存"))["data"] as JSONObject).getLong("billId")
            // Publishes the bill from the other user's book at price 21.5 for 30天.
            http.post<Map<String, Any?>>("wholesale/publish/car", mapOf("billId" to billId, "bookId" to bookId, "userId" to other,
                "wholesalePrice" to "21.5", "wholesaleDate" to "30天"))
        }
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("全国批发")
        start.tap("全国批发")
        // The row shows the bill's car system (brand and series, then year and model) and the wholesale price.
        start.waitFor("2021款  C260L")
        // The price appears in the row as it was posted.
        start.waitFor("21.5")
    }
}

private const val PHONE = "13800003107"
/**
 * Second phone, for the user who publishes the car.
 */
private const val OTHER = "13800003117"
