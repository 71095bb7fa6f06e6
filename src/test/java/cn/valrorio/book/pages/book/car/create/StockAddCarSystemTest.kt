package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A new book's 库存 add button (the book record carries its creator's carCreate) opens the car create page; the car-system
 * picker lists the server's catalogue: its brands and a brand's series.
 */
@RunWith(RobolectricTestRunner::class)
class StockAddCarSystemTest {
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
    fun theStockAddButtonOpensTheCarCreatePageAndThePickerListsTheCatalogue() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.waitFor("库存")
        start.tap("库存")
        compose.waitForIdle()
        start.tap("库存")
        start.waitFor("录入车辆")
        // The car-system picker, as the stock list's 车型 filter opens it: the server's brands, then a brand's series.
        // Back to the book (the create page opens its VIN keyboard first, which a back closes).
        repeat(3) {
            compose.waitForIdle()
            if (start.shown("录入车辆")) Espresso.pressBack()
        }
        start.waitFor("车型")
        start.tap("车型")
        start.waitFor("丰田")
        start.tap("大众")
        start.waitFor("朗逸")
        start.waitFor("速腾")
    }
}

private const val PHONE = "13800003103"
