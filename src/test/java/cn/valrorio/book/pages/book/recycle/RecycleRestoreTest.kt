package cn.valrorio.book.pages.book.recycle

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A car deleted from its page (删除车辆) is listed in the book's 回收站, and 恢复 there puts it back in stock: the book
 *  page's 库存 lists it when the user goes back. */
@RunWith(RobolectricTestRunner::class)
class RecycleRestoreTest {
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
    fun aDeletedCarIsRestoredFromTheRecycleBin() {
        app.openStockCar(PHONE)
        compose.onAllNodes(hasText("删除车辆"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        compose.onAllNodes(hasText("确定删除")).onLast().performClick()
        // The car page closes on the book page, whose stock list has no car left.
        compose.waitUntil(20_000) { !app.shown("记成本") && stock().length() == 0 }
        val deletedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - deletedAt > 600 }
        app.tap("更多")
        app.waitFor("回收站")
        app.tap("回收站")
        app.waitFor("宝马3系 2020款")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("恢复")
        compose.waitUntil(20_000) { !app.shown("宝马3系 2020款") && app.shown("回收站暂无数据") }
        compose.waitUntil(20_000) { stock().length() == 1 && stock().getJSONObject(0).getLong("billId") == app.billId }
        val restoredAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - restoredAt > 600 }
        Espresso.pressBack()
        // Back on the book page, its 库存 list (its rows drawn without semantics) holds the car above its end marker.
        compose.waitUntil(20_000) { !app.shown("回收站暂无数据") }
        val list = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(list).fetchSemanticsNodes().firstOrNull()?.children?.size == 2 }
        compose.waitUntil(5_000) { !app.shown("暂无库存车辆") }
    }

    /** The book's cars in stock, as the stock list reads them. */
    private fun stock(): JSONArray = runBlocking {
        getHttpManager().post<Map<String, Any?>>("bill/get/stock", mapOf("userId" to app.userId, "bookId" to app.bookId))["data"] as JSONArray
    }
}

private const val PHONE = "13800004503"
