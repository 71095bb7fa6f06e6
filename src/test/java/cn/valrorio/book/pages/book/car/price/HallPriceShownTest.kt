package cn.valrorio.book.pages.book.car.price

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A car's 线下店铺标价 set on its price page (opened from the car page's 车辆标价): the car page's 车辆标价 shows it. */
@RunWith(RobolectricTestRunner::class)
class HallPriceShownTest {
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
    fun theHallPriceSetOnThePricePageIsTheCarsPrice() {
        app.openStockCar("13800000404")
        app.waitFor("车辆标价")
        runCatching { compose.onAllNodes(hasText("车辆标价")).onFirst().performScrollTo() }
        app.waitFor("未设置")
        app.tap("车辆标价")
        app.waitFor("线下店铺标价")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("线下店铺标价")
        // The price page's number keyboard (its point drawn as ·): 8.5 (万), confirmed.
        listOf("8", "·", "5").forEach { key -> compose.onAllNodes(hasText(key)).onLast().performClick() }
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        app.waitFor("8.5")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { app.bill().optString("hallPrice") == "8.5" }
        // The price page goes back a second after its 保存: the car page's 车辆标价 reads the price.
        compose.waitUntil(20_000) { !app.shown("线下店铺标价") || app.shown("8.5万元") }
        app.waitFor("8.5万元")
    }
}
