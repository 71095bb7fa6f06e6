/*
 * Shows one tab of the current bookset's voucher records and fetches that tab's data from the
 * server. Items seeds its list and stat state from the snapshot VoucherBookItemsStateCache holds
 * for this bookset and type. Its LaunchedEffect then either keeps that snapshot or calls
 * loadVoucherBookItems, writing the result both to state and back into the cache.
 * clearVoucherBookItemsStateCache empties that shared cache for every tab. Tapping a row navigates
 * according to the tab type.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.VoucherBookItemData
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.stat.Stat
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.stat.VoucherBookStatData as StatData
import kotlin.coroutines.cancellation.CancellationException

/** Forgets the saved list state of every tab, so the next visit starts from the first page. */
fun clearVoucherBookItemsStateCache() {
    VoucherBookItemsStateCache.clear()
}

/**
 * One tab of the book's voucher records: type 0 bills waiting for a voucher, 1 recorded, 2 checked out.
 * A waiting bill opens the add page with the bill; the others open their voucher.
 */
@Composable
fun Items(
    type: Int,
    refreshSignal: Long,
    refreshOnEnter: Boolean,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val bsId = getBooksetManagerService().getCurrentBsId()
    // saved, list and stat are remembered with type as the only key, so they keep what was read
    // for the first bsId until type changes.
    val saved = remember(type) { VoucherBookItemsStateCache.get(bsId, type) }
    val list = remember(type) { mutableStateOf(saved?.list.orEmpty()) }
    // With no snapshot, the header starts from a default VoucherBookStatData until the first load
    // lands.
    val stat = remember(type) { mutableStateOf(saved?.statData ?: VoucherBookStatData()) }
    // The effect restarts whenever any key changes, so bumping refreshSignal forces a new request
    // even on a tab already shown.
    LaunchedEffect(type, refreshSignal, refreshOnEnter) {
        // The request is skipped only when all four conditions hold. Example: returning to a
        // cached tab with three rows, refreshOnEnter false and signal 0 sends nothing. A signal of
        // 5, or an empty cached list, still reloads.
        if (saved != null && !refreshOnEnter && refreshSignal == 0L && list.value.isNotEmpty()) return@LaunchedEffect
        // Only the first page is requested, with a default VoucherBookParam. A null result leaves
        // the current state and the cache untouched, because failures are already toasted inside
        // the loader.
        val page = loadVoucherBookItems(getUserService().getRuntimeUserId(), bsId, type, VoucherBookParam()) ?: return@LaunchedEffect
        list.value = page.first
        stat.value = page.second
        VoucherBookItemsStateCache.save(bsId, type, VoucherBookItemsSnapshot(list = page.first, statData = page.second, loaded = true))
    }
    LazyColumn(modifier) {
        // The stat header is always the first lazy item, converted into the Stat component's own
        // data type.
        item { Stat(data = StatData(stat.value.count, stat.value.cost, stat.value.sale)) }
        items(list.value) { row ->
            Item(item = row, onClickItem = { item ->
                if (type == 0) {
                    // Waiting bills open the add page in add mode, with the bill's fields and its
                    // combines string passed separately.
                    onNavigate("pages/bookset/add/add/add", mapOf("mode" to "add", "bill" to item.toRouteMap(), "combines" to item.combines))
                } else {
                    // Recorded and checked-out rows open the voucher by vid, not by the row id.
                    onNavigate("pages/bookset/voucher/voucher", mapOf("id" to item.vid))
                }
            })
        }
    }
}

/**
 * Only these seven fields go into the route's bill map; vid, type and combines are left out.
 */
private fun VoucherBookItemData.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id, "btype" to btype, "img" to img, "name" to name, "date" to date, "num" to num, "money" to money,
)

/** One page of records (finance/stat/vouchersBook/query, as the other finance/stat/.../query requests); null on failure. */
internal suspend fun loadVoucherBookItems(
    userId: Long, bsId: Long, type: Int, param: VoucherBookParam,
): Pair<List<VoucherBookItemData>, VoucherBookStatData>? {
    // Non-positive ids return null before any request is made and without a toast.
    if (userId <= 0L || bsId <= 0L) return null
    return try {
        // The filter persons are sent as a list of their user ids only.
        val res: Map<String, Any?> = httpManager.post("finance/stat/vouchersBook/query", mapOf(
            "uid" to userId, "bsId" to bsId, "type" to type, "combine" to param.combine, "item" to param.item,
            "order" to param.order, "keyword" to param.keyword, "pageIndex" to param.pageIndex,
            "persons" to param.persons.map { it.userId },
        ))
        // The result code is read from "code", with the "status" value handed to asInt as its
        // fallback.
        if (res["code"].asInt(res["status"].asInt()) != 200) {
            Uni.showToast(res["msg"].asString("加载失败"))
            return null
        }
        val data = res["data"].asMap()
        // A missing "list" gives zero rows, and entries that are not maps are dropped.
        val rows = (data?.get("list") as? List<*>).orEmpty().mapNotNull { it.asMap() }.map {
            // btype, num and money are passed through unconverted, as the server sent them.
            VoucherBookItemData(it["id"].asLong(), it["vid"].asLong(), it["btype"], it["img"].asString(), it["name"].asString(),
                it["date"].asString(), it["type"].asString(), it["num"], it["money"], it["combines"].asString())
        }
        val stat = data?.get("stat").asMap()
        // Each stat value falls back to 0 when absent, so a response with no "stat" yields a zero
        // header.
        rows to VoucherBookStatData(stat?.get("count") ?: 0, stat?.get("cost") ?: 0, stat?.get("sale") ?: 0)
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it must be caught first and rethrown;
        // otherwise leaving the screen would show the network toast.
        throw e
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
        null
    }
}
