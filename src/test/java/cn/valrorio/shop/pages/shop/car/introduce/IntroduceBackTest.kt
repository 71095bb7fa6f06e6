/*
 * Drives the real app from launch through LauncherStart, with an empty compose rule, because the
 * launcher owns the activity. openMainPage signs in with a phone number and seeds data over HTTP:
 * an account book, a store and one stock car. Helper calls then send the car to the shop, open it
 * and go to its 设置车辆 tab. From there the test edits the introduction and presses system back. The
 * order matters, because each helper waits on screens the one before opened.
 */
package cn.valrorio.shop.pages.shop.car.introduce

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A shop car's introduction edited on its 编辑车辆介绍 page and left with the system back: the page asks to save it. */
@RunWith(RobolectricTestRunner::class)
class IntroduceBackTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // Prompt state is reset before the launcher is built, so the first screens start with no
        // modal or loading.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theSystemBackAsksToSaveAnEditedIntroduction() {
        app.openMainPage("13800004503") { userId ->
            val http = getHttpManager()
            // The new book's id comes from the reply's data object and is needed to attach the car
            // to that book.
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            // A car of 库存 status with the carSystem the later steps search for by text.
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "宝马3系 2020款", "saleStatus" to "库存"))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("宝马3系 2020款")
        app.tap("设置车辆")
        app.waitFor("编辑车辆介绍")
        // Index 0 picks the first node with this text, scrolled into view before the tap.
        compose.onAllNodes(hasText("编辑车辆介绍"))[0].performScrollTo().performClick()
        app.waitFor("模板1")
        // The last text field on screen is typed into, marking the introduction as edited.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("一手车，无事故")
        Espresso.pressBack()
        app.waitFor("需要保存此次修改吗？")
        // 模板1 still being shown proves back did not leave the page; it only raised the save
        // prompt.
        assertTrue(app.shown("模板1"))
    }
}
