package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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

/**
 * A stock car's 出险记录 (its claim pictures), opened from the car page's menu: the saved record opens previewed (分享, 修改);
 * under 修改 a picture tapped opens the image preview.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimImagePreviewTest {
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

    /** The first picture cell under the page's 出险图片 tab: a 62 dp square that takes a tap. */
    private fun cell(): Int {
        val tab = compose.onAllNodes(hasText("出险图片"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return -1
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { node ->
            node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 61f..63f &&
                node.boundsInRoot.top in tab.bottom..tab.bottom + 100f
        }
    }

    /** The router drops a navigation within 500 ms of the one before. */
    private fun waitOutTheRouter() = System.currentTimeMillis().let { now -> compose.waitUntil(5_000) { System.currentTimeMillis() - now > 600 } }

    @Test
    fun aClaimPictureOpensTheImagePreview() {
        app.openStockCar(PHONE, mapOf("claimSettlement" to """{"name":"img","value":["https://img.example/claim.jpg"]}"""))
        app.waitFor("出险记录")
        waitOutTheRouter()
        val edits = compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size > edits && app.shown("分享") }
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        compose.waitUntil(20_000) { cell() >= 0 }
        waitOutTheRouter()
        compose.onAllNodes(hasClickAction())[cell()].performClick()
        app.waitFor("下载")
    }
}

private const val PHONE = "13800005704"
