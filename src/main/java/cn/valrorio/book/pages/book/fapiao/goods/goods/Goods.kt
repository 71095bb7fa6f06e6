/*
 * Lets the user pick one goods entry of a book and passes it back through an event. The book id
 * comes from the route or falls back to the current book, and the route's code is handed to each
 * row builder along with the list. Every ON_RESUME launches loadGoods, which replaces the items
 * state that feeds the LazyColumn. Loaded turns on after a load finishes, so the empty prompt
 * waits for the first fetch. Tapping a row fires "fapiao.goods" with the item's payload and then
 * leaves the page.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the same request path as the goods edit page uses; from here, the add route gets only
 * the book id and never a goods map.
 */
private const val API_GET_GOODS = "book/fapiao/getGoods"
private const val ROUTE_GOODS_ADD = "pages/book/fapiao/goods/add/add"

/**
 * 选择发票商品：列出账本的商品，点选后经 "fapiao.goods" 交给开票页并返回；可去添加商品，回到本页时重新加载。
 */
@Composable
fun BookFapiaoGoodsGoodsGoodsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("FapiaoGoods") }
    val scope = rememberCoroutineScope()
    // Without a book in the route the current book is used; code is the goods code already chosen.
    val routeState = remember(params) {
        GoodsRouteState(params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId(), params["code"].asString())
    }
    // Replaced as a whole only by a successful load; failed or skipped loads leave it unchanged.
    val items = remember { mutableStateOf(emptyList<GoodsItemState>()) }
    // Set after any finished load attempt, including one that returned early or failed.
    val loaded = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again when it comes back from adding goods.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume starts a separate load, and the last one to finish sets the list. If
                // the scope is cancelled, loadGoods rethrows, so loaded is not set.
                scope.launch {
                    loadGoods(logger, routeState.bookId, items)
                    loaded.value = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GoodsPageDisposable(lifecycleOwner, observer)
    }

    // Remembered without keys, so the same handler, and the onBack captured at first composition,
    // is used for the page's whole lifetime.
    val onItem: (GoodsItemState) -> Unit = remember {
        { item ->
            EventUtil.fire("fapiao.goods", item.payload())
            // The event is fired before onBack, so listeners receive the payload while this page
            // is still in place.
            onBack()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "选择商品",
            rightText = "添加",
            onBackClick = onBack,
            onRightClick = { onNavigate(ROUTE_GOODS_ADD, mapOf("bookId" to routeState.bookId)) }
        )
        val list = items.value
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(
                count = list.size,
                key = GoodsContentKeyFunction({ _, item -> item.id }, list),
                contentType = GoodsContentContentTypeFunction(list)
            ) { i -> GoodsContentItem(i, list, routeState.code, onItem) }
            // Shown only once a load has finished with no entries; the text points the user to the
            // add button.
            if (loaded.value && list.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = "暂无商品，请先添加",
                        modifier = Modifier.fillMaxWidth().padding(top = 120.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
            item(content = ComposableSingletonsGoods.bottomSpacer)
        }
    }
}

@Composable
internal fun GoodsRow(item: GoodsItemState, selected: Boolean, onClick: () -> Unit) {
    // The title column takes the remaining width, so the check mark, present only when selected,
    // stays at the right end. The 1dp top padding outside the white background lets the grey page
    // show as a divider.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp
            )
            Text(
                text = "编码 ${item.goodsCode}  税率 ${item.taxRate}",
                modifier = Modifier.padding(top = 4.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        if (selected) {
            Text(text = "✓", color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(16f).sp)
        }
    }
}

/**
 * Follows the same flow as the edit page's loader. It skips when the book or user id is not
 * positive and posts on IO. On a non-200 code it toasts the server msg or a default. It accepts
 * data as an object with list or as the list itself, rethrows cancellation, and logs and toasts
 * any other error.
 */
private suspend fun loadGoods(logger: Logger, bookId: Long, items: MutableState<List<GoodsItemState>>) {
    if (bookId <= 0L || userService.user.userId <= 0L) return
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_GOODS, GoodsRequest(userService.user.userId, bookId).toMap())
        }
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asString("加载失败").ifBlank { "加载失败" })
            return
        }
        val data = response["data"]
        items.value = (data.asMap()?.get("list") ?: data).asMapList().map { it.toGoodsItemState() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logger.error("[FapiaoGoods] loadGoods error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Raw keeps only non-null values, which is what makes the cast to Map<String, Any> hold. For
 * example, {"id": 3, "taxRate": null} gives raw {"id": 3}, while the named fields are read from
 * the unfiltered map.
 */
private fun Map<String, Any?>.toGoodsItemState(): GoodsItemState {
    @Suppress("UNCHECKED_CAST")
    return GoodsItemState(
        id = this["id"].asLong(),
        goodsName = this["goodsName"].asString(),
        goodsCode = this["goodsCode"].asString(),
        goodsSimName = this["goodsSimName"].asString(),
        taxRate = this["taxRate"].asString(),
        raw = filterValues { it != null } as Map<String, Any>
    )
}
