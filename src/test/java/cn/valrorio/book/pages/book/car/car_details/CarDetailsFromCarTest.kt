package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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

/** A stock car's 配置详情 (its VIN row on the car page): the car model's page, with the wholesale cars of its series counted. */
@RunWith(RobolectricTestRunner::class)
class CarDetailsFromCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theCarsModelPageShowsItsCarAndTheWholesaleCarsOfItsSeries() {
        // The car, identified as a catalogue model (its carCode set by the server's identification), and another car of
        // its series published for wholesale before it.
        val car = mapOf("carInfoType" to "精准", "carBrandId" to "1", "carSeriesId" to "101", "carId" to "10101", "carCode" to "10101",
            "carSystem" to "朗逸 2023款 1.5L 自动满逸版", "carMotor" to "1.5L", "carGearbox" to "自动")
        app.openStockCar("13800000332", car + mapOf("carVIN" to "LSVAB2180N2000001")) { userId, bookId ->
            val other = getHttpManager().post<Map<String, Any?>>("bill/add", car + mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "saleStatus" to "库存", "carVIN" to "LSVAB2180N2000002", "carNum" to "京A54321"))
            getHttpManager().post<Map<String, Any?>>("wholesale/publish/car", mapOf("userId" to userId, "billId" to (other["data"] as JSONObject).getLong("billId")))
        }
        // The VIN row's 配置详情 (shown for a private car with a car system; it opens the page when the car has a carCode).
        app.waitFor("配置详情")
        compose.onAllNodes(hasText("配置详情"))[0].performScrollTo().performClick()
        // The model's page: the car and its VIN from the bill, and the one wholesale car of its series counted.
        app.waitFor("VIN：LSVAB2180N2000001")
        app.waitFor("1辆")
    }
}
