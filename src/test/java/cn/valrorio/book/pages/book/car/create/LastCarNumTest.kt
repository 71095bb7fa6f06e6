/*
 * Runs the whole app through LauncherStart for a user whose setup creates a book and adds two
 * stock cars to it, numbered 0006 and then 0007. After the book prompts are closed, 库存 opens the
 * create page and its VIN box is cancelled with 取消. 展开记 then reveals 车辆编号. The test passes when
 * that row's placeholder names 0007, the number of the car added second.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** The car create page, opened from 库存's add button, offers the book's last car number as its 车辆编号's placeholder. */
@RunWith(RobolectricTestRunner::class)
class LastCarNumTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theCreatePageOffersTheBooksLastCarNumber() {
        // The user's book holds two cars, numbered 0006 and then 0007.
        app.openMainPage("13800000403") { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            // The cars are added in this order, so 0007 is the later of the two.
            listOf("0006", "0007").forEach { carNum ->
                http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                    "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "carNum" to carNum))
            }
        }
        app.waitFor("库存")
        app.closeBookPrompts()
        app.tap("库存")
        app.waitFor("请输入车架号")
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("请输入车架号") }
        // 车辆编号 is among the rows that 展开记 shows.
        compose.onAllNodes(hasText("展开记")).onFirst().performScrollTo().performClick()
        app.waitFor("车辆编号")
        compose.onAllNodes(hasText("车辆编号")).onFirst().performScrollTo()
        // The placeholder is looked for only after the 车辆编号 row has been scrolled into view.
        app.waitFor("上一辆车的编号是：0007")
    }
}
