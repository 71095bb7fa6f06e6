/*
 * Shows a searchable list of book members so the user can hand all customers of one follow person
 * to another member. Route params are parsed once into a TransferRouteState, the book's contacts
 * are loaded, and the search text filters them again on every recomposition. Tapping a row opens a
 * confirm modal. Confirming launches transferToTarget in the page's coroutine scope, which posts
 * the transfer, fires a reload event and calls onBackDelta with 3 on code 200. The submitting flag
 * is shared across clicks so a second request is ignored while one runs, and the as* helpers turn
 * loose map, JSONObject or JSON-string input into plain Kotlin values.
 */
package cn.valrorio.book.pages.book.customer.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("CustomerTransfer")
/**
 * Endpoint path passed to httpManager.post in transferToTarget.
 */
private const val API_TRANSFER_CUSTOMER = "customer/transfer/customer"

@Composable
fun Transfer(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { _ -> onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // No modifier is passed, so the page gets the default Modifier.
    CashbookCustomerTransferTransferPage(params, onBack = onBack, onBackDelta = onBackDelta, onNavigate = onNavigate)
}

/**
 * Same forwarding as Transfer under another name; both leave modifier at its default.
 */
@Composable
fun TransferPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { _ -> onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerTransferTransferPage(params, onBack = onBack, onBackDelta = onBackDelta, onNavigate = onNavigate)
}

/**
 * All page state lives in remembered MutableStates that are passed by reference to top-level
 * helpers. Those helpers write results into the states directly instead of returning them.
 */
@Composable
fun CashbookCustomerTransferTransferPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { _ -> onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // rememberUpdatedState lets callbacks that run later, from the effect, the modal or a
    // coroutine, call the newest lambda rather than the one captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnBackDelta = rememberUpdatedState(onBackDelta)
    val coroutineScope = rememberCoroutineScope()
    val searchText = remember { mutableStateOf("") }
    val routeState = remember { mutableStateOf(TransferRouteState()) }
    val contacts = remember { mutableStateOf<List<TransferContactItem>>(emptyList()) }
    // LaunchedEffect restarts whenever params changes; this flag makes setup run only once after
    // it succeeds. An invalid attempt leaves it false, so a later params value is tried again.
    val inited = remember { mutableStateOf(false) }
    // Shared with transferToTarget so that repeated confirms do not send a second request while
    // one is pending.
    val submitting = remember { mutableStateOf(false) }

    LaunchedEffect(params) {
        if (inited.value) return@LaunchedEffect
        val routeParams = toTransferRouteState(params)
        // valid is false only when no positive bookId was found; the page then shows a toast and
        // leaves.
        if (!routeParams.valid) {
            Uni.showFailToast("页面参数异常")
            latestOnBack.value()
            return@LaunchedEffect
        }
        inited.value = true
        routeState.value = routeParams
        // Runs inside the effect's coroutine, so the load is cancelled if the page leaves
        // composition.
        loadContacts(contacts, routeParams.bookId)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Not remembered, so it is recomputed on every recomposition from the current search text and
    // contact list.
    val visibleContacts = filteredContacts(searchText.value, contacts.value)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(title = "批量选择跟进人", onBackClick = latestOnBack.value)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)
        ) {
            SearchInputBar(
                placeholder = "快速搜索",
                text = searchText.value,
                onTextChange = { searchText.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // This message also shows while loading and after a failed load, because contacts is empty
        // in both cases.
        if (visibleContacts.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "无搜索成员",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(13f).sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // The index is part of the key, so keys stay unique when several contacts share a
                // userId. For example, two entries with userId 0 at indexes 2 and 5 give
                // "contact_0_2" and "contact_0_5".
                itemsIndexed(
                    visibleContacts,
                    key = { index, item -> "contact_${item.userId}_$index" }
                ) { index, item ->
                    TransferContactRow(
                        item = item,
                        showDivider = index < visibleContacts.lastIndex,
                        onClick = {
                            onSelectClick(
                                routeState = routeState,
                                coroutineScope = coroutineScope,
                                submitting = submitting,
                                latestOnBackDelta = latestOnBackDelta,
                                item = item
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lowercases and removes spaces from both sides before matching. For example, the search " Li Ming
 * " becomes "liming" and matches the name "Li Ming", and "138 0000" matches the phone "1380000". A
 * blank search returns the input list unchanged.
 */
private fun filteredContacts(searchText: String, contacts: List<TransferContactItem>): List<TransferContactItem> {
    val keywordBase = searchText.trim().lowercase()
        .replace(" ", "")
    if (keywordBase.isBlank()) return contacts
    return contacts.filter { item ->
        val nameBase = item.name.lowercase().replace(" ", "")
        val phoneBase = item.phone.lowercase().replace(" ", "")
        nameBase.contains(keywordBase) || phoneBase.contains(keywordBase)
    }
}

/**
 * Uses the generic label when the route carried no follow-person name.
 */
private fun followNameForConfirm(routeState: MutableState<TransferRouteState>): String {
    val base = routeState.value.followPersonName.trim()
    return if (base.isBlank()) "原跟进人" else base
}

private suspend fun loadContacts(
    contacts: MutableState<List<TransferContactItem>>,
    bookId: Long
) {
    // A non-positive book id clears the list without a request or loading indicator.
    if (bookId <= 0L) {
        contacts.value = emptyList()
        return
    }
    Uni.showLoading("加载中...")
    try {
        // The network call runs on the IO dispatcher; the result is assigned back on the caller's
        // dispatcher.
        val response = withContext(Dispatchers.IO) {
            bookContactService.getContactsV2(bookId, false)
        }
        val list = response.map { it.toTransferContactItem() }
        contacts.value = list
        Uni.hideLoading()
    } catch (error: Throwable) {
        Uni.hideLoading()
        logger.error("[CustomerTransfer] load contacts failed", error.message.orEmpty())
        // On any failure the list is emptied, so the empty-state text replaces stale rows.
        contacts.value = emptyList()
        Uni.showFailToast("加载成员失败")
    }
}

/**
 * Requires a positive runtime user id, route book id and target user id. The flag in submitting is
 * held for the whole request and is cleared in finally.
 */
internal suspend fun transferToTarget(
    submitting: MutableState<Boolean>,
    routeState: MutableState<TransferRouteState>,
    latestOnBackDelta: androidx.compose.runtime.State<(Int) -> Unit>,
    item: TransferContactItem
) {
    // There is no suspension point between this check and setting the flag. On a single-threaded
    // dispatcher, a second launched call therefore returns here silently.
    if (submitting.value) return
    val userId = userService.runtimeUserId
    val routeParams = routeState.value
    // Any id of 0 or less aborts before the flag is set, so submitting stays false.
    if (userId <= 0L || routeParams.bookId <= 0L || item.userId <= 0L) {
        Uni.showFailToast("参数异常，无法转移")
        return
    }
    submitting.value = true
    Uni.showLoading("请稍候...")
    try {
        val result = withContext(Dispatchers.IO) {
            // followPersonId is not checked here and is sent as 0 when the route lacked it.
            httpManager.post<Map<String, Any?>>(
                API_TRANSFER_CUSTOMER,
                mapOf(
                    "userId" to userId,
                    "bookId" to routeParams.bookId,
                    "fpId" to routeParams.followPersonId,
                    "targetId" to item.userId
                )
            )
        }
        Uni.hideLoading()
        // Reads "code" and falls back to "status". For example, {"status":200} yields 200.
        val code = responseCode(result)
        if (code == 200) {
            Uni.showSuccessToast("修改成功")
            // Notifies listeners registered for loadCustomerData so they can reload.
            EventUtil.fire("loadCustomerData", emptyMap<String, Any?>())
            // Asks the caller to go back 3 steps; the default onBackDelta ignores the count and
            // calls onBack once.
            latestOnBackDelta.value(3)
        } else {
            Uni.showFailToast(responseMsg(result, "转移失败"))
        }
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Throwable) {
        Uni.hideLoading()
        logger.error("[CustomerTransfer] transfer failed", error.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        submitting.value = false
    }
}

/**
 * Not suspending; it only validates and opens the modal. The transfer is launched in the page's
 * scope, so leaving the page cancels it.
 */
internal fun onSelectClick(
    routeState: MutableState<TransferRouteState>,
    coroutineScope: CoroutineScope,
    submitting: MutableState<Boolean>,
    latestOnBackDelta: androidx.compose.runtime.State<(Int) -> Unit>,
    item: TransferContactItem
) {
    if (item.userId <= 0L) {
        Uni.showFailToast("无法分配给该成员")
        return
    }
    // For example, with an empty followPersonName this reads "确定把原跟进人的客户全部改给…吗？".
    val content = "确定把${followNameForConfirm(routeState)}的客户全部改给${item.name}吗？"
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                coroutineScope.launch { transferToTarget(submitting, routeState, latestOnBackDelta, item) }
            }
        }
    )
}

/**
 * The divider is emitted as a sibling after the row inside the same lazy item, not inside the row.
 */
@Composable
internal fun TransferContactRow(
    item: TransferContactItem,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TransferAvatar(item.portrait)
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.name,
                    color = colorResource(R.color.color_272727),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                val sub = subtitle(item)
                if (sub.isNotBlank()) {
                    Text(
                        text = sub,
                        modifier = Modifier.padding(top = 4.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 61.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun TransferAvatar(portrait: String) {
    // A blank URL becomes a null model, so Coil shows the fallback portrait instead of attempting
    // a load.
    val imageUrl = portrait.trim().takeIf { it.isNotBlank() }
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = CircleShape
            ),
        placeholder = painterResource(R.drawable.portrait),
        error = painterResource(R.drawable.portrait),
        fallback = painterResource(R.drawable.portrait),
        contentScale = ContentScale.Crop
    )
}

/**
 * Priority is the overview flag, then a non-blank remark, then a non-positive userId. Items built
 * by toTransferContactItem always have no remark and overview false, so for them only the userId
 * case can give text.
 */
private fun subtitle(item: TransferContactItem): String {
    if (item.overview) {
        return "非总览账本内成员"
    }
    val remark = item.remarks.trim()
    if (remark.isNotBlank()) {
        // The untrimmed remark is returned; trimming is used only for the blank test.
        return item.remarks
    }
    if (item.userId <= 0L) {
        return "(非账本内成员)"
    }
    return ""
}

/**
 * remarks and overview are always fixed to empty and false here.
 */
private fun BookServiceBookContact.toTransferContactItem(): TransferContactItem {
    return TransferContactItem(
        userId = userId,
        name = pickTransferName(this),
        portrait = portrait,
        phone = phone,
        remarks = "",
        overview = false
    )
}

/**
 * Tries the trimmed name first, then the trimmed nickname, then a placeholder, so a row title is
 * never blank.
 */
private fun pickTransferName(contact: BookServiceBookContact): String {
    val name = contact.name.trim()
    if (name.isNotBlank()) return name
    val nickname = contact.nickname.trim()
    if (nickname.isNotBlank()) return nickname
    return "未命名成员"
}

/**
 * Looks for a nested "data" entry, then "param", then uses the params map itself. Each level may
 * be a map, a JSONObject or a JSON string. For example, {"data":"{\"book\":{\"bookId\":\"12\"}}"}
 * has no direct bookId, so the code reads book.bookId, which gives 12 and valid true.
 */
private fun toTransferRouteState(params: Map<String, Any?>): TransferRouteState {
    val data = asMap(params["data"]) ?: asMap(params["param"]) ?: params
    val customer = asMap(data["customer"]) ?: emptyMap()
    val followPerson = asMap(customer["followPerson"]) ?: emptyMap()
    val directBookId = asLong(data["bookId"])
    // A direct bookId wins only when it is positive; otherwise the nested book.bookId is used,
    // which defaults to 0.
    val bookId = directBookId.takeIf { it > 0L } ?: asLong(asMap(data["book"])?.get("bookId"))
    return TransferRouteState(
        bookId = bookId,
        followPersonId = asLong(customer["followPersonId"]),
        followPersonName = asString(followPerson["name"]).trim(),
        valid = (bookId > 0L)
    )
}

private fun responseCode(source: Map<String, Any?>): Int {
    return asInt(source["code"], asInt(source["status"]))
}

/**
 * Tries a trimmed "msg", then "message", then the fallback. A numeric message is turned into its
 * string form.
 */
private fun responseMsg(source: Map<String, Any?>, fallback: String): String {
    val msgValue = asString(source["msg"]).trim()
    if (msgValue.isNotBlank()) return msgValue
    val messageValue = asString(source["message"], fallback)
    return messageValue.ifBlank { fallback }
}

/**
 * Map keys are converted with toString and values are normalized recursively. A string that does
 * not parse as a JSON object yields null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> {
            val output = linkedMapOf<String, Any?>()
            value.forEach { entry ->
                output[entry.key.toString()] = normalizeJsonValue(entry.value)
            }
            output
        }
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Maps, lists and other types fall back rather than being stringified.
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> fallback
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * Decimals are truncated, so 12.9 becomes 12. Booleans map to 1 or 0. Non-numeric strings and null
 * return the fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }
}

private fun asInt(value: Any?, fallback: Int = 0): Int {
    // toInt keeps only the low 32 bits of a Long outside the Int range.
    return asLong(value, fallback.toLong()).toInt()
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val output = linkedMapOf<String, Any?>()
    // opt returns JSONObject.NULL for null members, and normalizeJsonValue turns that into a
    // Kotlin null.
    keys().asSequence().forEach { key ->
        output[key] = normalizeJsonValue(opt(key))
    }
    return output
}

private fun JSONArray.toListValue(): List<Any?> {
    val output = mutableListOf<Any?>()
    for (index in 0 until length()) {
        output += normalizeJsonValue(opt(index))
    }
    return output
}

/**
 * Recurses through nested objects and arrays so the result holds only maps, lists, primitives and
 * nulls.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
