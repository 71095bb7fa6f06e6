/*
 * Renders a page for choosing which members receive a car alarm reminder, then returns the choice
 * through sticky events. The route map is parsed once into AlarmSelectorRouteParams. A
 * LaunchedEffect checks those params, loads contacts on the IO dispatcher and turns them into
 * AlarmSelectorMember rows, pre-selecting the incoming ids. The keyword, loading flag and member
 * list are Compose state reset whenever the parsed params change; the list is filtered on each
 * recomposition. Confirming sends the selected members' payloads to the caller's callback id and
 * to a fixed event id, then navigates back.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * One selectable row. The selected flag is UI state only: toPayload leaves it out, so receivers
 * get just name, userId, portrait and phone.
 */
internal data class AlarmSelectorMember(
    val name: String,
    val userId: Long,
    val portrait: String,
    val phone: String,
    val selected: Boolean,
) {
    fun toPayload(): Map<String, Any?> {
        return mapOf(
            "name" to name,
            "userId" to userId,
            "portrait" to portrait,
            "phone" to phone,
        )
    }
}

/**
 * listProvided records whether a list came in at all, even an empty one. The load effect rejects
 * the route without it, while selectedIds alone cannot tell a missing list from an empty one.
 */
internal data class AlarmSelectorRouteParams(
    val callbackId: String,
    val bookId: Long,
    val selectedIds: List<Long>,
    val listProvided: Boolean,
)

/**
 * Selector, SelectorPage and CarAlarmSelectorPage forward to BookCarAlarmSelectorPage with the
 * default Modifier. Only BookCarAlarmSelectorSelectorPage forwards a caller modifier.
 */
@Composable
fun Selector(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarAlarmSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun SelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarAlarmSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarAlarmSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarAlarmSelectorPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarAlarmSelectorSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarAlarmSelectorPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookCarAlarmSelectorPage(
    params: Map<String, Any?> = emptyMap<String, Any?>(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so parsing reruns only when a new map arrives. The data class equality of
    // the result then decides whether the states below are reset.
    val routeParams = remember(params) { params.toAlarmSelectorRouteParams() }
    // The effect is keyed only on routeParams, so it would otherwise keep the onBack captured on
    // its first run; this keeps the latest callback.
    val safeOnBack by rememberUpdatedState(onBack)
    var keyword by remember(routeParams) { mutableStateOf("") }
    var isLoading by remember(routeParams) { mutableStateOf(false) }
    var members by remember(routeParams) { mutableStateOf<List<AlarmSelectorMember>>(emptyList()) }

    LaunchedEffect(routeParams) {
        val callbackId = routeParams.callbackId
        // A blank callback id, a non-positive bookId (asLongValue yields 0 on missing or bad
        // input) or an absent list aborts the page with a failure toast before any loading starts.
        if (callbackId.isBlank() || routeParams.bookId <= 0L || !routeParams.listProvided) {
            Uni.showFailToast("页面参数异常")
            safeOnBack()
            return@LaunchedEffect
        }

        isLoading = true
        Uni.showLoading("加载中...")
        try {
            val selectedIds = routeParams.selectedIds.toSet()
            // The contact load runs off the main thread; the state writes after it resume on the
            // effect's own context.
            val contacts = withContext(Dispatchers.IO) {
                loadAlarmContacts(routeParams)
            }
            Uni.hideLoading()
            members = contacts
                .mapNotNull { contact ->
                    val userId = contact.userId
                    // Contacts without a positive userId cannot be selected or matched against
                    // selectedIds, so they are dropped.
                    if (userId <= 0L) {
                        return@mapNotNull null
                    }
                    AlarmSelectorMember(
                        name = contact.name.ifBlank { contact.nickname }.trim(),
                        userId = userId,
                        portrait = contact.portrait.trim(),
                        phone = contact.phone.trim(),
                        selected = selectedIds.contains(userId),
                    )
                }
        } catch (error: CancellationException) {
            // The loading overlay is hidden even when the effect is cancelled, for example when
            // params change. The exception is rethrown so the coroutine still ends as cancelled
            // instead of showing the failure toast.
            Uni.hideLoading()
            throw error
        } catch (error: Throwable) {
            // Any other failure clears the list, so the empty placeholder shows instead of stale
            // rows.
            Uni.hideLoading()
            selectorLogger.error("[BookCarAlarmSelector] load contacts failed", error.message.orEmpty())
            members = emptyList()
            Uni.showFailToast("加载失败")
        } finally {
            // Cleared in every path, so the empty placeholder switches from the loading label to
            // the no-members label.
            isLoading = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            NavBar(title = "选择提醒成员", onBackClick = safeOnBack)
            AlarmSelectorSearchRow(
                keyword = keyword,
                onKeywordChange = { keyword = it.normalizedSearchText() },
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Recomputed on every recomposition from the full list. Selection toggles made
                // while a filter is active still land in members.
                val visibleMembers = filteredMembers(keyword = keyword, members = members)
                if (visibleMembers.isEmpty()) {
                    // Shows the loading label while isLoading is true, otherwise the no-members
                    // label. The label appears both for an unmatched search and for an empty
                    // contact list.
                    item(key = "empty") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Spacer(modifier = Modifier.height(150.dp))
                            Text(
                                text = if (isLoading) "加载中" else "无搜索成员",
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = Color.Gray,
                                fontSize = getDisplayService().getFontSize(14f).sp,
                            )
                        }
                    }
                } else {
                    // The key contains the selection flag, so toggling a row gives it a new key
                    // and Compose treats it as a new item. Keys always contain an underscore, so
                    // they cannot collide with "empty" or "bottom-space".
                    items(visibleMembers, key = { "${it.userId}_${it.selected}" }) { member ->
                        AlarmSelectorMemberRow(
                            member = member,
                            onClick = {
                                members = members.map {
                                    // Matches by userId over the whole list, not the filtered one,
                                    // so the flip survives filter changes.
                                    if (it.userId == member.userId) {
                                        it.copy(selected = !it.selected)
                                    } else {
                                        it
                                    }
                                }
                            },
                        )
                    }
                }

                item(key = "bottom-space") {
                    // Mirrors the bottom bar's height so the last row can scroll clear of the
                    // overlaid bar. Example: a 24dp navigation inset gives 78dp; no inset gives 54
                    // + 20 = 74dp.
                    Spacer(modifier = Modifier.height(54.dp + alarmSelectorSafeAreaBottom().let { if (it > 0.dp) it else 20.dp }))
                }
            }
        }

        AlarmSelectorBottomBar(
            modifier = Modifier
                .align(Alignment.BottomCenter),
            onConfirm = {
                val selectedPayload = members
                    .filter { it.selected }
                    .map(AlarmSelectorMember::toPayload)
                if (routeParams.callbackId.isNotBlank()) {
                    // The caller's id receives the payload only when non-blank; the fixed
                    // ALARM_MEMBER_EVENT_ID below receives it every time.
                    EventUtil.fireSticky(
                        routeParams.callbackId,
                        selectedPayload,
                    )
                }
                EventUtil.fireSticky(
                    ALARM_MEMBER_EVENT_ID,
                    selectedPayload,
                )
                safeOnBack()
            },
        )
    }
}

@Composable
private fun AlarmSelectorSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the remaining width through weight(1f) inside the padded white row.
        SearchInputBar(
            text = keyword,
            onTextChange = onKeywordChange,
            placeholder = "快速搜索",
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun AlarmSelectorMemberRow(
    member: AlarmSelectorMember,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank portrait is replaced by DEFAULT_PORTRAIT. The local portrait drawable
                // covers loading, error and null models.
                AsyncImage(
                    model = member.portrait.ifBlank { DEFAULT_PORTRAIT },
                    contentDescription = null,
                    modifier = Modifier
                        .size(35.dp)
                        .clip(CircleShape)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                    placeholder = painterResource(R.drawable.portrait),
                    error = painterResource(R.drawable.portrait),
                    fallback = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop,
                )
                // Selected names are drawn in the highlight color; a blank name shows "--".
                Text(
                    text = member.name.ifBlank { "--" },
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(if (member.selected) R.color.color_C40000 else R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Swaps the check and empty toggle images by selection; the whole row is the click
            // target, not just this image.
            Image(
                painter = painterResource(
                    if (member.selected) R.drawable.toggle_check else R.drawable.toggle_bg,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 35.dp)
                    .size(22.5.dp),
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun AlarmSelectorBottomBar(
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit,
) {
    val systemBottom = alarmSelectorSafeAreaBottom()
    // Height includes the system inset, or 20dp without one. Example: no inset gives 74dp total,
    // minus 6dp top and 10dp bottom padding, which leaves 58dp for the divider and the 42dp
    // button.
    val bottomBarHeight = 54.dp + if (systemBottom > 0.dp) systemBottom else 20.dp
    // With an inset, the padding equals the inset, so the button sits above the navigation bar.
    // Example: a 34dp inset gives 88dp height and 48dp of content space.
    val bottomPadding = if (systemBottom > 0.dp) systemBottom else 10.dp
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(bottomBarHeight)
            .padding(top = 6.dp, bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Corner radius 21dp is half the 42dp height, which makes a pill shape; the width is
            // 86.7% of the bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onConfirm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun alarmSelectorSafeAreaBottom(): Dp {
    // Returns 0dp where no navigation bar inset is reported; both callers then fall back to fixed
    // spacing.
    return WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
}

/**
 * Both sides are normalized, so matching ignores case and spaces. Example: name "Li Na" and
 * keyword "LI N" become "lina" and "lin", which match. A blank query returns the list unchanged.
 */
private fun filteredMembers(
    keyword: String,
    members: List<AlarmSelectorMember>,
): List<AlarmSelectorMember> {
    val query = keyword.normalizedSearchText()
    if (query.isBlank()) {
        return members
    }
    return members.filter { member ->
        member.name.normalizedSearchText().contains(query) ||
            member.phone.normalizedSearchText().contains(query)
    }
}

private fun Map<String, Any?>.toAlarmSelectorRouteParams(): AlarmSelectorRouteParams {
    // Values nested under "data" override the top-level ones.
    val data = this + mapOf("data" to this["data"]).let { source ->
        val nested = source["data"].asMapValue()
        if (nested == null) this else this + nested
    }
    // True for a List, an Array, a JSONArray or a JSON array string, including an empty one.
    val listProvided = data["list"].asListValue() != null
    // Falls back to "event" when "callbackId" is missing or blank; numbers are accepted through
    // asStringValue.
    val callbackId = data["callbackId"]?.asStringValue().orEmpty().ifBlank {
        data["event"]?.asStringValue().orEmpty()
    }.trim()
    val bookId = data["bookId"].asLongValue()
    // Each item may be an object with a userId or a bare id. Non-positive ids are dropped and
    // duplicates keep their first position. Example: [{"userId":5},"5",0,3] gives [5, 3].
    val selectedIds = data["list"].asListValue()
        ?.mapNotNull { item ->
            (item.asMapValue()?.get("userId")?.asLongValue()?.takeIf { it > 0L }
                ?: item.asLongValue().takeIf { it > 0L })
        }
        ?.distinct()
        .orEmpty()
    return AlarmSelectorRouteParams(
        callbackId = callbackId,
        bookId = bookId,
        selectedIds = selectedIds,
        listProvided = listProvided,
    )
}

private fun String.normalizedSearchText(): String {
    // Locale.ROOT keeps lowercasing independent of the device locale. Only the plain space
    // character is removed; tabs and other whitespace stay.
    return lowercase(Locale.ROOT).replace(" ", "")
}

private fun Any?.asMapValue(): Map<String, Any?>? {
    // Map keys are stringified, so a null key becomes "null". JSONObject values are kept as
    // returned by opt. A string that does not parse as a JSON object yields null.
    return when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        is JSONObject -> keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching { JSONObject(this) }.getOrNull()?.asMapValue()
        else -> null
    }
}

private fun Any?.asListValue(): List<Any?>? {
    // Returns null for non-list input, so callers can tell absence from an empty list.
    return when (this) {
        is List<*> -> this
        is Array<*> -> this.toList()
        is JSONArray -> this.toListValue()
        is String -> runCatching { JSONArray(this) }.getOrNull()?.toListValue()
        else -> null
    }
}

/**
 * Elements are kept as opt returns them, so nested JSON values stay unconverted until asMapValue
 * or asLongValue handles them.
 */
private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index -> this.opt(index) }

private fun Any?.asStringValue(defaultValue: String = ""): String {
    return when (this) {
        // JSONObject.NULL is treated like Kotlin null, so a JSON null never becomes the text
        // "null".
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated by toLong, so 3.9 becomes 3. Strings are trimmed, but a decimal string
 * such as "1.5" falls back to the default. Booleans map to 1 or 0.
 */
private fun Any?.asLongValue(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private const val DEFAULT_PORTRAIT = "https://cdn.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
private val selectorLogger = Logger("BookCarAlarmSelector")
private const val ALARM_MEMBER_EVENT_ID = "car_alarm_member_event"
