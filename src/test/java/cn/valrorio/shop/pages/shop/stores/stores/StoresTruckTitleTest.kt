package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A shop's truck with a detection report, previewed from the shop tab (预览店铺): its title row (beside the report badge)
 * and its model line both show the whole name when the name has no model year (款).
 */
@RunWith(RobolectricTestRunner::class)
class StoresTruckTitleTest {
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
    fun aReportedTrucksNameWithoutModelYearIsShownWhole() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城南货车行"))["data"] as JSONObject).getLong("storeId")
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "billType" to "二手车",
                "carType" to "卡车货车", "truckType" to "牵引车", "carSystem" to "解放J6P", "detectionReportId" to 5))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("预览店铺")
        app.tap("预览店铺")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("牵引车 解放J6P")).fetchSemanticsNodes().isNotEmpty() }
        // The row's texts are merged into the tappable card: each is counted on its own.
        assertEquals(2, compose.onAllNodes(hasText("牵引车 解放J6P"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }
}

private const val PHONE = "13800005741"
