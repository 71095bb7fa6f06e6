/*
 * Lets the user tick members from a contact list and returns the ticked user ids through an event.
 * Route parameters are first normalized into SelectorRouteParams, with values from a nested "data"
 * map taking precedence. A LaunchedEffect then checks those parameters, loads raw contact maps off
 * the main thread and turns them into SelectorMember rows, pre-ticking the ids passed in "list".
 * The members state is shared: row clicks replace it through toggleMember, and the confirm button
 * reads it, fires the callback event and goes back. The json helpers at the end accept Kotlin
 * collections, org.json objects or JSON strings.
 */
package cn.valrorio.book.pages.book.customer.selector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards to BookCustomerSelectorSelectorPage with the default modifier; the next two functions
 * do the same under other names.
 */
@Composable
fun Selector(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCustomerSelectorSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CustomerSelectorSelectorPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCustomerSelectorSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerSelectorSelectorPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCustomerSelectorSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 选择提醒成员
 *
 * 路由参数（也可放在 data 中）：
 *   · callbackId / event = 回调事件名
 *   · bookId  = 账本 id
 *   · list    = 已选用户列表（回显已勾选项）
 *
 * 行为：
 *   · 点击行切换勾选状态
 *   · 确定按钮：fire(callbackId, selectedIds) 后返回
 */
@Composable
fun BookCustomerSelectorSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Normalization runs again only when params changes by equality, so JSON strings are not
    // reparsed on every recomposition.
    val routeParams = remember(params) { toSelectorRouteParams(params) }
    // The effect and the confirm coroutine always call the latest onBack without the effect
    // restarting when the lambda changes.
    val currentOnBack by rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    // Keyed on routeParams, so new parameters reset the list to empty before the effect reloads
    // it.
    val members = remember(routeParams) { mutableStateOf<List<SelectorMember>>(emptyList()) }

    // 进页：拉联系人，用 routeParams.selectedIds 回显勾选状态
    LaunchedEffect(routeParams) {
        // listProvided only requires "list" to parse as a list; an empty "[]" passes with no
        // pre-ticked ids. A missing or unparseable list, a blank callback or a bookId of 0 or less
        // shows the toast and leaves the page.
        if (routeParams.callbackId.isBlank() || routeParams.bookId <= 0 || !routeParams.listProvided) {
            Uni.showFailToast("页面参数异常")
            currentOnBack()
            return@LaunchedEffect
        }
        Uni.showLoading("加载中...")
        try {
            val raw = withContext(Dispatchers.IO) { contacts(routeParams) }
            val selectedSet = routeParams.selectedIds.toSet()
            members.value = raw.mapNotNull { map ->
                val uid = asLongValue(map["userId"])
                // Rows whose userId is missing, non-numeric or not positive are dropped.
                if (uid <= 0) return@mapNotNull null
                val name = asStringValue(map["name"]).trim()
                val nickname = asStringValue(map["nickname"]).trim()
                SelectorMember(
                    userId = uid,
                    name = if (name.isNotBlank()) name else nickname,
                    portrait = asStringValue(map["portrait"]).trim(),
                    phone = asStringValue(map["phone"]).trim(),
                    selected = uid in selectedSet,
                )
            }
        } catch (e: Exception) {
            // Any failure clears the list, and the finally block hides the loading indicator on
            // both paths.
            members.value = emptyList()
            Uni.showFailToast("加载失败")
        } finally {
            Uni.hideLoading()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            NavBar(title = "选择提醒成员", onBackClick = currentOnBack)
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0))
            ) {
                // Reading the state here makes the list recompose whenever toggleMember assigns a
                // new list.
                val list = members.value
                items(
                    list,
                    key = { "${it.userId}_${it.name}" },
                ) { member ->
                    SelectorMemberRow(
                        member = member,
                        onClick = { toggleMember(members, member.userId) },
                    )
                }
                // This trailing empty item is as tall as the bottom bar, which overlays the list
                // inside the Box, so the last rows can scroll clear of it.
                item { Box(modifier = Modifier.fillMaxWidth().navigationBarsPadding().height(54.5.dp)) }
            }
        }

        // Declared after the Column inside the Box, so the bar draws over the bottom of the list.
        SelectorBottomBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            onConfirm = {
                confirm(
                    params = routeParams,
                    scope = scope,
                    members = members,
                    currentOnBack = { currentOnBack() },
                )
            },
        )
    }
}

@Composable
internal fun SelectorMemberRow(member: SelectorMember, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable { onClick() }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank portrait gives a null model, which makes Coil show the fallback. The
                // same drawable is also used while loading and on error.
                AsyncImage(
                    model = member.portrait.takeIf { it.isNotBlank() },
                    contentDescription = null,
                    modifier = Modifier.size(31.dp).clip(CircleShape),
                    placeholder = painterResource(R.drawable.portrait),
                    error = painterResource(R.drawable.portrait),
                    fallback = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop,
                )
                // The 220 dp cap with a single line and ellipsis keeps long names clear of the
                // check icon.
                Text(
                    text = member.name.takeIf { it.isNotBlank() } ?: "--",
                    modifier = Modifier.padding(start = 10.dp).widthIn(max = 220.dp),
                    color = colorResource(R.color.color_454545),
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Image(
                painter = painterResource(if (member.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun SelectorBottomBar(modifier: Modifier = Modifier, onConfirm: () -> Unit) {
    // The background is applied before navigationBarsPadding, so the white extends behind the
    // system bar while the button sits above it. The divider (0.5 dp) plus the 54 dp box gives the
    // 54.5 dp that the list's trailing spacer reserves.
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Box(
            modifier = Modifier.fillMaxWidth().height(54.dp).padding(vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 21 dp corner radius is half of the 42 dp height, so both ends are fully round.
            Row(
                modifier = Modifier.fillMaxWidth(fraction = 0.88f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(colorResource(R.color.color_C40000)).clickable { onConfirm() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

// ---- 业务方法 ----

private fun contacts(routeParams: SelectorRouteParams): List<Map<String, Any?>> {
    return emptyList()
}

/**
 * Builds a new list rather than mutating entries, so the state assignment is what triggers
 * recomposition. Every entry with a matching id is flipped.
 */
internal fun toggleMember(members: MutableState<List<SelectorMember>>, userId: Long) {
    members.value = members.value.map {
        if (it.userId == userId) it.copy(selected = !it.selected) else it
    }
}

private fun confirm(
    params: SelectorRouteParams,
    scope: CoroutineScope,
    members: MutableState<List<SelectorMember>>,
    currentOnBack: () -> Unit,
) {
    // Ids follow list order, not the order in which they were tapped; the result may be an empty
    // list.
    val selectedIds = members.value.filter { it.selected }.map { it.userId }
    if (params.callbackId.isNotBlank()) {
        EventUtil.fire(params.callbackId, selectedIds)
    }
    // onBack runs 100 ms after the event is fired. The scope comes from rememberCoroutineScope, so
    // this is cancelled if the page leaves composition first.
    scope.launch {
        delay(100)
        currentOnBack()
    }
}

// ---- 路由参数归一 ----

private fun toSelectorRouteParams(params: Map<String, Any?>): SelectorRouteParams {
    // Entries from "data" overwrite top-level keys of the same name; e.g. bookId 1 at the top and
    // 2 inside data yields 2.
    val routeParams = params.toMutableMap()
    routeParams.putAll(asMapValue(params["data"]).orEmpty())

    // "event" is used only when callbackId is blank, and the chosen value is trimmed.
    val rawCallback = asStringValue(routeParams["callbackId"]).ifBlank {
        asStringValue(routeParams["event"])
    }.trim()
    // Null when "list" is absent or cannot be read as a list, which is how listProvided is
    // derived.
    val list = asListValue(routeParams["list"])
    return SelectorRouteParams(
        callbackId = rawCallback,
        bookId = asLongValue(routeParams["bookId"]),
        selectedIds = list?.let { parseSelectedIds(it) } ?: emptyList(),
        listProvided = list != null,
    )
}

/**
 * Items may be plain ids or maps (or JSON object strings) carrying userId. Maps without a positive
 * userId are skipped, non-positive ids and duplicates are dropped, and first-seen order is kept.
 * For example, ["5", {"userId":5}, 3, -1] gives [5, 3].
 */
private fun parseSelectedIds(list: List<Any?>): List<Long> {
    val out = mutableListOf<Long>()
    for (item in list) {
        val id = when (val m = asMapValue(item)) {
            null -> asLongValue(item)
            else -> asLongValue(m["userId"]).takeIf { it > 0 } ?: continue
        }
        if (id > 0 && id !in out) out.add(id)
    }
    return out
}

// ---- util: 类型归一 ----

private fun asMapValue(value: Any?): Map<String, Any?>? {
    // Map keys are stringified. A JSONObject is copied key by key with opt, so nested values stay
    // JSONObject or JSONArray. A string is parsed as a JSON object, and unparseable text gives
    // null.
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val map = mutableMapOf<String, Any?>()
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = value.opt(key)
            }
            map
        }
        is String -> runCatching { JSONObject(value) }.getOrNull()?.let { asMapValue(it) }
        else -> null
    }
}

private fun asListValue(value: Any?): List<Any?>? {
    // A List is returned as is; a string must parse as a JSON array or the result is null.
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> toListValue(value)
        is String -> runCatching { JSONArray(value) }.getOrNull()?.let { toListValue(it) }
        else -> null
    }
}

private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { array.opt(it) }
}

private fun asStringValue(value: Any?): String {
    // JSONObject.NULL is treated like null; maps, lists and other types also yield an empty
    // string.
    if (value == null || value == JSONObject.NULL) return ""
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numbers are truncated by toLong (3.9 gives 3), and strings are trimmed and parsed as integers.
 * This means "12.0" falls back to the default, and true maps to 1.
 */
private fun asLongValue(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}
