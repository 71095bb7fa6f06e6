/*
 * Lists the goods of one book and sends a tapped entry to the add route for editing. The book id
 * comes from the route params, or from the current book when the route has none. Every ON_RESUME
 * of the lifecycle owner launches loadEditGoods, which replaces the items state that the
 * LazyColumn below reads. The loaded flag turns on only after a load coroutine finishes, so the
 * empty message stays hidden during the first fetch.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_GOODS = "book/fapiao/getGoods"
/**
 * One route serves both adding and editing: the navbar button sends only the book id, while a row
 * tap also sends the goods map.
 */
private const val ROUTE_GOODS_ADD = "pages/book/fapiao/goods/add/add"

/**
 * 管理发票商品：列出账本的商品，点一条去修改，右上角去添加；回到本页时重新加载。
 */
@Composable
fun BookFapiaoGoodsEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("FapiaoGoodsEdit") }
    val scope = rememberCoroutineScope()
    // Without a book in the route the current book is used.
    val routeState = remember(params) { GoodsEditRouteState(params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()) }
    // Starts empty and is replaced as a whole only by a successful load; a failed or skipped load
    // keeps the previous list.
    val items = remember { mutableStateOf(emptyList<EditGoodsItemState>()) }
    // This flag is also set after a load that returned early or failed, so the empty message then
    // shows over an empty list.
    val loaded = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. ON_RESUME fires on first
    // display and on each return from the add route, so changes made there show up here. Each
    // resume starts its own load, and whichever finishes last sets the list.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    loadEditGoods(logger, routeState.bookId, items)
                    // Skipped when the scope is cancelled, because loadEditGoods rethrows
                    // CancellationException.
                    loaded.value = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        EditPageDisposable(lifecycleOwner, observer)
    }

    val onItem: (EditGoodsItemState) -> Unit = { item ->
        onNavigate(ROUTE_GOODS_ADD, mapOf("bookId" to routeState.bookId, "goods" to item.raw))
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "商品管理",
            rightText = "添加",
            onBackClick = onBack,
            onRightClick = { onNavigate(ROUTE_GOODS_ADD, mapOf("bookId" to routeState.bookId)) }
        )
        val list = items.value
        val itemContent = GoodsEditItemContent(list, onItem)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(
                count = list.size,
                key = GoodsEditItemKey({ _, item -> item.id }, list),
                contentType = GoodsEditContentType(list)
            ) { index -> with(itemContent) { invoke(index) } }
            // For example, before the first load finishes, loaded is false and nothing shows;
            // after a load returns no entries, the message appears.
            if (loaded.value && list.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = "暂无商品",
                        modifier = Modifier.fillMaxWidth().padding(top = 120.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
            item(content = ComposableSingletonsEditKt.bottomSpacer)
        }
    }
}

@Composable
internal fun GoodsEditRow(item: EditGoodsItemState, onClick: () -> Unit) {
    // The top padding sits outside the white background, so a 1dp strip of the grey page shows
    // between rows as a divider. The inner padding lies inside the clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp)
    ) {
        Text(text = item.title, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
        Text(
            text = "编码 ${item.goodsCode}",
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

/**
 * Does nothing when either id is not positive. The post runs on the IO dispatcher, and any code
 * other than 200 shows the server msg, or a default when msg is missing or blank. Cancellation is
 * rethrown; every other error is logged and toasted, and the list is left unchanged.
 */
private suspend fun loadEditGoods(logger: Logger, bookId: Long, items: MutableState<List<EditGoodsItemState>>) {
    if (bookId <= 0L || userService.user.userId <= 0L) return
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_GOODS, EditGoodsRequest(userService.user.userId, bookId).toMap())
        }
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asString("加载失败").ifBlank { "加载失败" })
            return
        }
        val data = response["data"]
        // Data is accepted either as an object holding list or as the list itself. Each entry
        // keeps its id, name, code and short name, plus the whole map as raw, which a row tap
        // forwards.
        items.value = (data.asMap()?.get("list") ?: data).asMapList().map {
            EditGoodsItemState(it["id"].asLong(), it["goodsName"].asString(), it["goodsCode"].asString(), it["goodsSimName"].asString(), it)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logger.error("[FapiaoGoodsEdit] loadEditGoods error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
