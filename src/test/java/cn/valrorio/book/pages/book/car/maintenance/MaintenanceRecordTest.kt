package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A stock car's 维保记录 and 里程记录 pages, opened from the car page's menu: the link entered is saved with the car. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceRecordTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
        app.openStockCar("13800000291")
    }

    @After
    fun tearDown() = app.close()

    // The record is kept as its JSON text: {name: link, value: [the link]}.
    private fun savedLink(field: String): String? =
        runCatching { JSONObject(app.bill().optString(field)).getJSONArray("value").getString(0) }.getOrNull()

    private fun saveLink(menu: String, placeholder: String, link: String) {
        app.waitFor(menu)
        // The car page's menu strip scrolls sideways: the item brought into view, then tapped.
        compose.onAllNodes(hasText(menu))[0].performScrollTo().performClick()
        app.waitFor(placeholder)
        compose.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(link)
        compose.onAllNodes(hasText("保存")).onLast().performClick()
    }

    @Test
    fun theMaintenanceLinkIsSavedWithTheCar() {
        saveLink("维保记录", "维保记录链接", "https://records.example/m/1")
        compose.waitUntil(20_000) { savedLink("maintenanceUrl") == "https://records.example/m/1" }
    }

    @Test
    fun theMileageLinkIsSavedWithTheCar() {
        saveLink("里程记录", "里程记录链接", "https://records.example/k/1")
        compose.waitUntil(20_000) { savedLink("mileagerecord") == "https://records.example/k/1" }
    }
}
