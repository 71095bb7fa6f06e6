/*
 * Shows a bookset's custom summary list and keeps it in step with the server while the user adds,
 * renames, deletes or reorders entries. The list starts from the "items" param and lives in one
 * MutableState. The page, the modal helpers and the sort listener all replace that state as a
 * whole. Each modal helper stores the chosen entry in current, shows a Uni modal and, on confirm,
 * launches a coroutine through request; only a 200 response changes the local list. A reorder
 * comes as a "sort-item" event from the sort page, is applied to the list at once and then sent to
 * the server.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sort page is opened with the current entries, passed under "items" as a list of {id, name}
 * maps.
 */
private const val SORT_ROUTE = "pages/bookset/add/summary/sort/sort"

/**
 * Custom summaries of the bookset: the list comes from the summary page ("items"); each one can be
 * renamed or deleted, new ones added, and the order changed on the sort page.
 */
@Composable
fun SummaryEditPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("SummaryEdit") }
    val scope = rememberCoroutineScope()
    // Kept in state so that request can refill it from booksetManagerService while it still holds
    // a non-positive id.
    val bsId = remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }
    // Keyed on params, so a new params map rebuilds the list and drops any local edits.
    val items = remember(params) { mutableStateOf(readEditItems(params["items"])) }
    // Holds the entry a modal is acting on; the submit and delete requests get this state rather
    // than the item itself.
    val current = remember { mutableStateOf(EditSummaryItem()) }

    // The sort page sends the new order back through this event; it is saved at once.
    DisposableEffect(items) {
        // The listener reads and replaces items.value when the event arrives, so it sees edits
        // made after it was registered.
        val subId = EventUtil.on("sort-item") { data -> applySort(scope, logger, bsId, items, data) }
        SortSubscriptionDisposable(subId)
    }

    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "自定义摘要",
            rightText = "排序",
            onBackClick = onBack,
            onRightClick = {
                onNavigate(SORT_ROUTE, mapOf("items" to items.value.map { mapOf("id" to it.id, "name" to it.name) }))
            },
        )
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The index is part of the key so that two entries with the same id, such as new ones
            // whose id came back as 0, still get distinct keys.
            itemsIndexed(items.value, key = { index, item -> "${item.id}_$index" }) { _, item ->
                SummaryEditRow(
                    item = item,
                    onEdit = EditItemAction(item, current, scope, logger, bsId, items),
                    onDelete = DeleteItemAction(item, current, scope, logger, bsId, items),
                )
            }
            item(content = ComposableSingletonsEdit.bottomSpacer)
        }
        Box(
            Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The new entry's index is the list size at tap time, so with three rows it gets index
            // 3.
            Text(
                text = "新增摘要",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { openEditModal(current, scope, logger, bsId, items, EditSummaryItem(index = items.value.size)) }
                    .padding(top = 11.dp),
                color = colorResource(R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}

/**
 * One row holds the name on one line, cut with an ellipsis, then the edit and delete actions, then
 * a thin divider.
 */
@Composable
private fun SummaryEditRow(item: EditSummaryItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.name,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "编辑",
            modifier = Modifier.clickable(onClick = onEdit).padding(horizontal = 10.dp, vertical = 8.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
        )
        Text(
            text = "删除",
            modifier = Modifier.clickable(onClick = onDelete).padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/** Asks for the summary text; an item with id 0 is added, any other is renamed. */
internal fun openEditModal(
    current: MutableState<EditSummaryItem>,
    scope: CoroutineScope,
    logger: Logger,
    bsId: MutableState<Long>,
    items: MutableState<List<EditSummaryItem>>,
    item: EditSummaryItem,
) {
    // Set before the modal opens because submitSummaryRequest receives current, not item.
    current.value = item
    Uni.showModal(
        title = if (item.id > 0L) "修改摘要" else "新增摘要",
        content = item.name,
        editable = true,
        placeholderText = "请输入摘要",
        success = { result ->
            val name = result.content.trim()
            if (result.confirm && name.isBlank()) {
                // A confirmed name that is blank after trimming sends nothing, and cancelling
                // sends nothing either.
                Uni.showToast("请输入摘要")
            } else if (result.confirm) {
                scope.launch {
                    val response = request(logger, bsId, "保存失败") { uid, target -> submitSummaryRequest(uid, target, name, current) }
                        ?: return@launch
                    // Read again after the request finishes, so the entry current holds at that
                    // moment decides between rename and append.
                    val edited = current.value
                    items.value = if (edited.id > 0L) {
                        // A rename changes the name of every entry with that id and keeps their
                        // order and indexes.
                        items.value.map { if (it.id == edited.id) it.copy(name = name) else it }
                    } else {
                        // The id is parsed through Double, so both "57" and 57.0 give 57; a
                        // missing or unreadable id gives 0.
                        val newId = ((response["data"] as? Map<*, *>)?.get("id"))?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
                        items.value + EditSummaryItem(newId, name, items.value.size)
                    }
                    Uni.showToast("保存成功")
                }
            }
        },
    )
}

/** Confirms, then deletes the summary and drops it from the list. */
internal fun openDeleteModal(
    current: MutableState<EditSummaryItem>,
    scope: CoroutineScope,
    logger: Logger,
    bsId: MutableState<Long>,
    items: MutableState<List<EditSummaryItem>>,
    item: EditSummaryItem,
) {
    // deleteCurrentRequest takes the entry to delete from current.
    current.value = item
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        success = { result ->
            if (result.confirm) {
                scope.launch {
                    request(logger, bsId, "删除失败") { uid, target -> deleteCurrentRequest(uid, target, current) }
                        ?: return@launch
                    // Filters on the item passed in, not on current, and removes every entry that
                    // has that id.
                    items.value = items.value.filterNot { it.id == item.id }
                    Uni.showToast("删除成功")
                }
            }
        },
    )
}

/** Takes the order the sort page sends ("list" of {id, ...}) and saves it. */
private fun applySort(
    scope: CoroutineScope,
    logger: Logger,
    bsId: MutableState<Long>,
    items: MutableState<List<EditSummaryItem>>,
    data: Any?,
) {
    val ids = ((data as? Map<*, *>)?.get("list") as? List<*>).orEmpty()
        .mapNotNull { (it as? Map<*, *>)?.get("id")?.toString()?.toDoubleOrNull()?.toLong() }
    // An event with no readable ids leaves the list untouched and sends no request.
    if (ids.isEmpty()) return
    val byId = items.value.associateBy { it.id }
    // Rebuilds the list in event order and numbers the indexes from 0. Ids not in the list are
    // skipped, and entries the event does not name are dropped. For example, entries 1, 2 and 3
    // with ids [3, 1] become 3 at index 0 and 1 at index 1.
    items.value = ids.mapNotNull { byId[it] }.mapIndexed { index, item -> item.copy(index = index) }
    // The list was already replaced above, so the response does not change it; a failure only
    // shows a message.
    scope.launch {
        request(logger, bsId, "排序失败") { uid, target -> sortRequest(uid, target, ids.map { it.toString() }) }
    }
}

/**
 * Runs one summary request with the loading indicator; gives the response on code 200, otherwise
 * shows the server's message (or the fallback) and gives null.
 */
private suspend fun request(
    logger: Logger,
    bsId: MutableState<Long>,
    failText: String,
    call: suspend (userId: Long, bsId: Long) -> Map<String, Any?>,
): Map<String, Any?>? {
    val userId = userService.getRuntimeUserId()
    // Falls back to the current bookset only while the held id is non-positive, and keeps the new
    // value for later calls.
    if (bsId.value <= 0L) bsId.value = booksetManagerService.getCurrentBsId()
    // Returns null with no loading indicator and no toast when either id is non-positive.
    if (userId <= 0L || bsId.value <= 0L) return null
    return try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) { call(userId, bsId.value) }
        // Reads "code", or "status" when code is absent, through Double, so 200, 200.0 and "200"
        // all count as success.
        val code = (response["code"] ?: response["status"])?.toString()?.toDoubleOrNull()?.toInt()
        if (code == 200) response else {
            // A missing or blank msg falls back to failText.
            Uni.showToast(response["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: failText)
            null
        }
    } catch (e: Exception) {
        logger.error("[SummaryEdit] request failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
        null
    } finally {
        // Runs on every path through the try, including the success return and the caught
        // exception.
        Uni.hideLoading()
    }
}

/**
 * Input that is not a list gives an empty list. Entries that are not maps are skipped but still
 * use up an index, so [map, "x", map] gives indexes 0 and 2. A missing id becomes 0 and a missing
 * name becomes an empty string.
 */
private fun readEditItems(value: Any?): List<EditSummaryItem> =
    (value as? List<*>).orEmpty().mapIndexedNotNull { index, entry ->
        val map = entry as? Map<*, *> ?: return@mapIndexedNotNull null
        EditSummaryItem(
            id = map["id"]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L,
            name = map["name"]?.toString().orEmpty(),
            index = index,
        )
    }
