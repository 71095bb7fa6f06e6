package cn.valrorio.book.pages.book.car.records

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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

/** A car's 历史存根 page, opened from the car page's menu. */
@RunWith(RobolectricTestRunner::class)
class RecordsPageTest {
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

    // A new car has no records yet: once loaded the page says so, not that it is still loading.
    @Test
    fun aCarWithoutRecordsSaysSo() {
        app.openStockCar("13800000415")
        app.waitFor("历史存根")
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("历史存根"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("历史存根")).fetchSemanticsNodes().size > 1 }
        app.waitFor("暂无历史存根")
    }
}
