/*
 * Runs the whole app through LauncherStart to prove that a car saved from 库存's create flow appears
 * in the stock list. A fresh user's book is seeded with an empty stock. The test opens the add
 * flow and cancels the VIN prompt. It fills the model by hand, saves, and waits until the book
 * page's list shows one entry above its end marker. Each step waits on visible text, because
 * loading and navigation run asynchronously.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A car saved on the car create page (opened from 库存's add button) is listed in 库存 at once, with no other tab tapped. */
@RunWith(RobolectricTestRunner::class)
class StockListsSavedCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // Clears any modal or loading overlay left by an earlier test, since Uni is shared.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun aCarSavedOnTheCreatePageIsListedInStock() {
        // The block runs with the new user's id and seeds one book before the main page is shown.
        app.openMainPage("13800000401") { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.waitFor("库存")
        app.closeBookPrompts()
        // The empty-stock text confirms the list starts with no car before the save.
        app.waitFor("暂无库存车辆")
        app.tap("库存")
        app.waitFor("请输入车架号")
        // Of the nodes reading 取消, the last is tapped. The wait below confirms the VIN prompt
        // really closed.
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("请输入车架号") }
        // Brings the model row into view, so the manual-entry switch beneath it can be tapped.
        compose.onAllNodes(hasText("品牌车型")).onFirst().performScrollTo()
        app.tap("手动填写车型")
        compose.waitUntil(20_000) { app.shown("请手动填写") }
        // The field is matched by its placeholder as a descendant or sibling in the unmerged tree.
        // The placeholder's position relative to the editable node is not fixed.
        compose.onAllNodes(hasSetTextAction() and (hasAnyDescendant(hasText("请手动填写")) or hasAnySibling(hasText("请手动填写"))), useUnmergedTree = true)
            .onFirst().performTextInput("宝马3系 2020款")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        // The create page closes on the book page, whose 库存 list (its rows drawn without semantics) now holds the car
        // above its end marker.
        compose.waitUntil(30_000) { !app.shown("手动填写车型") }
        // The stock list is the scrollable node whose text includes the 没有更多了 end marker.
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        // Two children means one entry sits beside the end marker, which is the saved car.
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().firstOrNull()?.children?.size == 2 }
        compose.waitUntil(5_000) { !app.shown("暂无库存车辆") }
    }
}
