/*
 * Shows the members of a book as a selectable list and reports the chosen member, or a typed-in
 * custom name, on an event channel before going back. BookCommonSelectorSelectorPage parses the
 * route params once into CommonSelectorRouteState and copies it into local MutableState holders.
 * It then loads and filters the contacts off the main thread. Those same holders are passed to the
 * top-level helper functions, so every callback reads the current values. In single mode a tap
 * sends the result and goes back. In multi mode taps toggle `selected` and the NavBar button sends
 * the whole selection.
 */
package cn.valrorio.book.pages.book.common.selector

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.publishCashbookSelectorContactResult
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When noStaff is set, only contacts whose role equals one of these two constants stay in the
 * list.
 */
private const val ROLE_ADMIN = "\u7ba1\u7406\u5458"
private const val ROLE_PARTNER = "\u5408\u4f19\u4eba"

/**
 * 选择成员：账本成员列表，单选即回传，多选点完成回传；可自定义姓名（不是成员）。
 * 结果经 event 发回打开它的页面：{name, userId, portrait, realname}，多选时为其列表。
 */
@Composable
fun BookCommonSelectorSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Callbacks built once below, such as the remembered openKeyboard action, read this State, so
    // they still call the latest onBack after recomposition.
    val latestOnBack = rememberUpdatedState(onBack)
    // This is parsed again only when a different params map is passed. A new routeState also
    // restarts the LaunchedEffect below.
    val routeState = remember(params) { toCommonSelectorRouteState(params) }
    val name = remember { mutableStateOf("") }
    val showHistory = remember { mutableStateOf(false) }
    val contactList = remember { mutableStateOf<List<CommonSelectorContact>>(emptyList()) }
    val multi = remember { mutableStateOf(false) }
    val currentId = remember { mutableStateOf(0L) }
    val realname = remember { mutableStateOf(false) }
    // This is the channel name the result is sent on. A blank value means sendResult sends
    // nothing, but the page still goes back.
    val event = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // This copies routeState into the local states before loading. A new routeState therefore
    // overwrites any name, selection or mode the user changed.
    LaunchedEffect(routeState) {
        multi.value = routeState.multi
        currentId.value = routeState.currentId
        realname.value = routeState.realname
        event.value = routeState.event
        name.value = routeState.customName
        loading.value = true
        Uni.showLoading()
        // A failing getContacts call yields an empty list rather than an error, so the page then
        // shows the empty-list text.
        val contacts = runCatching {
            withContext(Dispatchers.IO) { bookContactService.getContacts(routeState.bookId) }
        }.getOrDefault(emptyList())
        Uni.hideLoading()
        // Each filter narrows the list in turn. For example, with inList [5, 7] and contacts 0, 5,
        // 6 and 7, contact 0 is dropped by userId > 0 and contact 6 by inList, leaving 5 and 7.
        // Contacts whose userId is in itemList start out selected.
        contactList.value = contacts
            .filter { it.userId > 0L }
            .filter { !routeState.noStaff || it.role == ROLE_ADMIN || it.role == ROLE_PARTNER }
            .filter { routeState.inList.isEmpty() || it.userId in routeState.inList }
            .map {
                CommonSelectorContact(
                    userId = it.userId,
                    name = it.name,
                    portrait = it.portrait,
                    roleName = it.roleName,
                    role = it.role,
                    phone = it.phone,
                    realname = it.realname,
                    selected = it.userId in routeState.itemList,
                )
            }
        // This is cleared only after contactList is set, so the empty row switches from the
        // loading text to the no-members text only once loading has finished.
        loading.value = false
    }

    // This is remembered without keys, so it is built once. It still works because it holds the
    // MutableState objects themselves, not their values.
    val openKeyboard = remember {
        OpenKeyboardAction(name, showHistory, contactList, multi, realname, event, latestOnBack)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // The right button exists only in multi mode. Single mode returns on the first tap and
        // needs no confirm button.
        NavBar(
            title = routeState.title,
            onBackClick = latestOnBack.value,
            rightButton = if (multi.value) {
                {
                    Text(
                        text = "\u5b8c\u6210",
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .clickable { confirmSelected(contactList, realname, event, latestOnBack) },
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                null
            },
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Which tip is shown depends only on whether the title contains a fixed substring.
            if (routeState.noStaff) {
                item(content = if (routeState.title.contains("\u6284\u9001")) {
                    `ComposableSingletons$SelectorKt`.ccTip
                } else {
                    `ComposableSingletons$SelectorKt`.approverTip
                })
            }
            // The custom-name row appears only in single mode, because its result is sent at once
            // and ends the page.
            if (routeState.isCustom && !multi.value) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable(onClick = openKeyboard)
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = name.value.ifBlank { "\u81ea\u5b9a\u4e49\u59d3\u540d" },
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.color_454545),
                            fontSize = displayService.getFontSize(15f).sp,
                        )
                    }
                }
            }
            val items: List<Any?> = contactList.value
            // An empty list shows one text row, whose wording depends on whether loading is still
            // running.
            if (items.isEmpty()) {
                item {
                    Text(
                        text = if (loading.value) "\u52a0\u8f7d\u4e2d" else "\u65e0\u6210\u5458",
                        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(14f).sp,
                    )
                }
            }
            val content = ContactItemContent(items, latestOnBack, multi, currentId, realname, contactList, event)
            // The key joins userId and position, so user 42 at index 3 gets "42_3". The index
            // keeps keys distinct even if two entries share a userId.
            items(
                count = items.size,
                key = IndexedKeyFunction({ index, item -> "${(item as CommonSelectorContact).userId}_$index" }, items),
                contentType = IndexedItemPlaceholder(items),
            ) { index -> with(content) { invoke(index) } }
            item(content = `ComposableSingletons$SelectorKt`.bottomSpacer)
        }
    }
}

@Composable
internal fun SelectorTip(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(12f).sp,
    )
}

/**
 * This draws one contact row. selectState drives the red name and check colour, and multiSelect
 * decides whether unselected rows also show a grey check.
 */
@Composable
internal fun SelectorContactRow(
    item: CommonSelectorContact,
    index: Int,
    selectState: Boolean,
    multiSelect: Boolean,
    realName: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
    ) {
        // A divider is drawn above every row except the first, so dividers appear only between
        // rows.
        if (index > 0) {
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(31.dp), contentAlignment = Alignment.Center) {
                // A blank portrait becomes a null model, so the fallback painter is used instead
                // of attempting a load.
                AsyncImage(
                    model = item.portrait.takeIf { it.isNotBlank() },
                    contentDescription = null,
                    modifier = Modifier.size(28.dp).clip(CircleShape),
                    placeholder = painterResource(R.drawable.portrait),
                    error = painterResource(R.drawable.portrait),
                    fallback = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                text = item.displayName(realName),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = colorResource(if (selectState) R.color.color_C40000 else R.color.color_454545),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = item.roleName.ifBlank { item.role },
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(12f).sp,
            )
            // In single mode only selected rows show the check. In multi mode every row shows it,
            // tinted red or grey by selection state.
            if (selectState || multiSelect) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 10.dp).size(20.dp),
                    colorFilter = ColorFilter.tint(
                        colorResource(if (selectState) R.color.color_C40000 else R.color.color_DCDCDC),
                    ),
                )
            }
        }
    }
}

/**
 * These three readers only return the current value of the state they are given.
 */
internal fun bookCommonSelectorSelectorPageIsMulti(multi: MutableState<Boolean>): Boolean = multi.value

internal fun bookCommonSelectorSelectorPageCurrentId(currentId: MutableState<Long>): Long = currentId.value

internal fun bookCommonSelectorSelectorPageIsRealname(realname: MutableState<Boolean>): Boolean = realname.value

/**
 * 单选：回传这一项并返回；多选：切换这一项的选中。
 */
internal fun bookCommonSelectorSelectorPageSelectContact(
    multi: MutableState<Boolean>,
    contactList: MutableState<List<CommonSelectorContact>>,
    currentId: MutableState<Long>,
    realname: MutableState<Boolean>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    item: CommonSelectorContact,
) {
    // In multi mode the tap flips `selected` on every entry with the tapped userId, and nothing is
    // sent until the confirm button is pressed.
    if (multi.value) {
        contactList.value = contactList.value.map {
            if (it.userId == item.userId) it.copy(selected = !it.selected) else it
        }
        return
    }
    // currentId records the choice before the result is sent and the page is closed.
    currentId.value = item.userId
    sendResult(event.value, item.toResult(realname.value))
    latestOnBack.value.invoke()
}

/**
 * 自定义姓名：输入框确认后以 userId 0 回传并返回。
 */
internal fun bookCommonSelectorSelectorPageOpenKeyboard(
    name: MutableState<String>,
    showHistory: MutableState<Boolean>,
    contactList: MutableState<List<CommonSelectorContact>>,
    multi: MutableState<Boolean>,
    realname: MutableState<Boolean>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    // The modal opens prefilled with the last confirmed custom name.
    showHistory.value = false
    Uni.showModal(
        title = "\u81ea\u5b9a\u4e49\u59d3\u540d",
        content = name.value,
        editable = true,
        placeholderText = "\u8bf7\u8f93\u5165\u59d3\u540d",
    ) { result ->
        val text = result.content.trim()
        // Cancelling, or confirming text that is blank after trimming, leaves the page open and
        // the name unchanged.
        if (!result.confirm || text.isEmpty()) return@showModal
        name.value = text
        // The result is built from a contact that carries only the typed name, so its other fields
        // come from CommonSelectorContact's defaults.
        sendResult(event.value, CommonSelectorContact(name = text).toResult(realname.value))
        latestOnBack.value.invoke()
    }
}

/**
 * This sends the selected entries in list order, and an empty selection is sent as an empty list.
 * Unlike sendResult, it only fires through EventUtil and skips
 * publishCashbookSelectorContactResult. A blank event still goes back without firing.
 */
private fun confirmSelected(
    contactList: MutableState<List<CommonSelectorContact>>,
    realname: MutableState<Boolean>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    val selected = contactList.value.filter { it.selected }.map { it.toResult(realname.value) }
    if (event.value.isNotBlank()) EventUtil.fire(event.value, selected)
    latestOnBack.value.invoke()
}

/**
 * A single result goes out twice: first through publishCashbookSelectorContactResult, then through
 * EventUtil.fire on the same channel name.
 */
private fun sendResult(event: String, result: Map<String, Any>) {
    if (event.isBlank()) return
    publishCashbookSelectorContactResult(event, result)
    EventUtil.fire(event, result)
}

/**
 * Missing or blank params get defaults. A blank title gets a fixed default, a blank event falls
 * back to callbackId, and isCustom is on unless it is explicitly false. multi, noStaff and
 * realname are on only when they are exactly true.
 */
private fun toCommonSelectorRouteState(params: Map<String, Any?>): CommonSelectorRouteState {
    // The optional item map supplies the preselected userId. Its name becomes the prefilled custom
    // name only when that userId is not positive, for example {userId: 0, name: "x"} prefills "x".
    val item = params["item"] as? Map<*, *>
    return CommonSelectorRouteState(
        title = (params["title"] as? String)?.takeIf { it.isNotBlank() } ?: "\u9009\u62e9\u6210\u5458",
        event = (params["event"] as? String)?.takeIf { it.isNotBlank() } ?: (params["callbackId"] as? String).orEmpty(),
        bookId = params["bookId"].asLong(),
        multi = params["multi"] == true,
        isCustom = params["isCustom"] != false,
        noStaff = params["noStaff"] == true,
        inList = (params["inList"] as? List<*>).orEmpty().map { it.asLong() },
        itemList = (params["itemList"] as? List<*>).orEmpty().map { (it as? Map<*, *>)?.get("userId").asLong() },
        currentId = item?.get("userId").asLong(),
        customName = if (item?.get("userId").asLong() <= 0L) (item?.get("name") as? String).orEmpty() else "",
        realname = params["realname"] == true,
    )
}
