/*
 * Shows the members of the current book with a switch for each, and lets the user turn a member's
 * uncleared-settlement permission on or off. BookUnclearedPermissionPage owns all the state: it
 * loads contacts on IO, maps them through toPermissionContacts, and passes the list and a toggle
 * callback to the stateless UnclearedPermissionContent, which renders one
 * UnclearedPermissionMemberRow per member. A toggle calls setPermissionResponse off the main
 * thread and, on code 200, flips that one member in the local list without reloading. The contact
 * list is reloaded silently each time the page resumes, but only after the first load has
 * finished. The private Any? and JSON helpers at the end turn loosely typed maps, JSONObject,
 * JSONArray and JSON strings into plain Kotlin values.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val ROLE_ADMIN = "管理员"
private const val SET_UNCLEARED_PERMISSION_API = "book/uncleared/setPermission"

/**
 * 管理结清权限页：成员列表与结清权限开关；页面恢复时自动刷新。
 */
@Composable
fun BookUnclearedPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("BookUnclearedPermissionPage") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts at 0 and is written by loadContacts before it validates the ID. The resume observer
    // and onToggleClick treat any value of 0 or below as "no book".
    var bookId by remember { mutableLongStateOf(0L) }
    var list by remember { mutableStateOf<List<UnclearedPermissionContact>>(emptyList()) }
    // Set only after the first load in LaunchedEffect returns, so a resume event before then does
    // not start a second, overlapping load.
    var initialized by remember { mutableStateOf(false) }
    // isLoading and isOperating act as busy flags; onToggleClick ignores taps while either is
    // true.
    var isLoading by remember { mutableStateOf(false) }
    var isOperating by remember { mutableStateOf(false) }

    /** 加载账本成员列表。 */
    suspend fun loadContacts(showLoading: Boolean = true) {
        val currentBookId = bookService.getBookId()
        bookId = currentBookId
        // An invalid ID shows a toast and returns before isLoading is set, so the busy flags stay
        // false.
        if (currentBookId <= 0L) {
            Uni.showFailToast("账本参数异常")
            return
        }
        isLoading = true
        if (showLoading) {
            Uni.showLoading("加载中...")
        }
        try {
            val contacts = withContext(Dispatchers.IO) {
                bookContactService.getContacts(currentBookId)
            }
            // On success the whole list is replaced. On failure the previous list stays on screen
            // and only a toast is shown.
            list = contacts.toPermissionContacts()
        } catch (e: Throwable) {
            logger.error("[UnclearedPermission] load contacts error", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            if (showLoading) {
                Uni.hideLoading()
            }
            isLoading = false
        }
    }

    // Keyed on params, so a new params map reruns validation and the first load.
    LaunchedEffect(params) {
        // A missing "param" entry is accepted. A present value must convert through asMap, either
        // as a Map, a JSONObject or a parseable JSON string; anything else leaves the page.
        if (params["param"] != null && params["param"].asMap() == null) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        loadContacts()
        initialized = true
    }

    // The observer is rebuilt whenever initialized or bookId changes. LifecycleRegistry sends a
    // newly added observer the events up to the current state. So if the page is already resumed
    // when initialized turns true, this observer gets ON_RESUME at once and triggers a silent
    // reload.
    DisposableEffect(lifecycleOwner, initialized, bookId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && initialized && bookId > 0L) {
                scope.launch {
                    loadContacts(showLoading = false)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a left page from reloading on later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Checks run in a fixed order. The admin role is refused first, so the toast appears even
    // while busy. Busy taps are then dropped silently, and the stored bookId is used before
    // falling back to bookService.
    fun onToggleClick(contact: UnclearedPermissionContact) {
        if (contact.role == ROLE_ADMIN) {
            Uni.showToast("账本创建人不可关闭")
            return
        }
        if (isLoading || isOperating) return
        val currentBookId = bookId.takeIf { it > 0L } ?: bookService.getBookId()
        if (currentBookId <= 0L) {
            Uni.showFailToast("账本参数异常")
            return
        }
        // Set before launching, so a second tap in the same frame is rejected by the busy check
        // above.
        isOperating = true
        Uni.showLoading("正在修改")
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    setPermissionResponse(contact, currentBookId)
                }
                // responseCode reads "code" and falls back to "status". For example,
                // {"status":"200"} gives 200 and counts as success, while
                // {"code":500,"status":200} gives 500.
                if (response.responseCode() == 200) {
                    // The new value is the negation of the contact captured at tap time, not a
                    // value returned by the server. Only the entry with the same userId is
                    // replaced, via copy.
                    val nextUncleared = !contact.isUncleared
                    list = list.map {
                        if (it.userId == contact.userId) it.copy(isUncleared = nextUncleared) else it
                    }
                    Uni.showSuccessToast(if (nextUncleared) "已开启权限" else "已关闭权限")
                } else {
                    // Uses the server "msg" when it is non-blank, otherwise the default text.
                    Uni.showFailToast(response.responseMsg("修改失败，请稍后重试"))
                }
            } catch (e: Throwable) {
                logger.error("[UnclearedPermission] toggle error", e.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on success, on a non-200 code and on exceptions alike, so the loading
                // dialog and the busy flag are always released.
                Uni.hideLoading()
                isOperating = false
            }
        }
    }

    UnclearedPermissionContent(
        list = list,
        onBack = onBack,
        onToggleClick = ::onToggleClick
    )
}

@Composable
private fun UnclearedPermissionContent(
    list: List<UnclearedPermissionContact>,
    onBack: () -> Unit,
    onToggleClick: (UnclearedPermissionContact) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "管理结清权限", onBackClick = onBack)

        // weight(1f) makes the list take the height left below NavBar inside the full-size Column.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // The tip row is always the first item, so an empty list shows the tip followed by the
            // empty placeholder.
            item(key = "tip") {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = R.color.color_FEF2EB))
                        .padding(horizontal = 12.5.dp, vertical = 3.5.dp),
                    text = "只有开启的账本成员才能结清债务，管理员不能被关闭\n同时只能进行一笔结清（无论是线上还是线下结清）",
                    color = colorResource(id = R.color.color_B27741),
                    fontSize = displayService.getFontSize(10f).sp,
                    lineHeight = displayService.getFontSize(13f).sp
                )
            }

            // The list is empty both before the first load returns and when every contact is
            // filtered out by toPermissionContacts.
            if (list.isEmpty()) {
                item(key = "empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "暂无结清权限成员",
                            color = colorResource(id = R.color.color_AAAAAA),
                            fontSize = displayService.getFontSize(12f).sp
                        )
                    }
                }
            } else {
                // Keys use userId, so a row keeps its identity when one member is replaced after a
                // toggle. userId is always positive here because non-positive IDs are dropped
                // during mapping.
                itemsIndexed(
                    items = list,
                    key = { _, item -> "member_${item.userId}" }
                ) { index, item ->
                    UnclearedPermissionMemberRow(
                        contact = item,
                        showDivider = index < list.lastIndex,
                        onToggleClick = { onToggleClick(item) }
                    )
                }
            }
        }
    }
}

/** 成员行：左侧头像、中间姓名与角色、右侧开关。 */
@Composable
internal fun UnclearedPermissionMemberRow(
    contact: UnclearedPermissionContact,
    showDivider: Boolean,
    onToggleClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MemberAvatar(
            portrait = contact.portrait,
            modifier = Modifier.padding(start = 12.5.dp, end = 7.5.dp)
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .height(50.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = contact.name,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    // roleName is shown when it has non-whitespace text, otherwise the raw role
                    // string is shown.
                    Text(
                        modifier = Modifier.padding(top = 2.dp),
                        text = contact.roleName.ifBlank { contact.role },
                        color = colorResource(id = R.color.color_606060),
                        fontSize = displayService.getFontSize(10f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }

                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .padding(end = 12.5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the switch image is clickable, not the whole row. The page callback
                    // decides whether the tap does anything.
                    Image(
                        painter = painterResource(id = if (contact.checked) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier
                            .width(37.5.dp)
                            .height(22.5.dp)
                            .clickable(onClick = onToggleClick),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            if (showDivider) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC)
                )
            }
        }
    }
}

/** 成员头像：有头像地址时显示缩略图，否则显示默认头像。 */
@Composable
private fun MemberAvatar(
    portrait: String,
    modifier: Modifier = Modifier
) {
    // A 35 dp frame image sits behind a 32 dp circular clip, so the frame shows as a ring about
    // 1.5 dp wide around the photo.
    Box(
        modifier = modifier.size(35.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // A blank or whitespace-only portrait shows the bundled default picture instead of
            // calling ImageThumb.
            if (portrait.isBlank()) {
                Image(
                    painter = painterResource(id = R.drawable.portrait),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                ImageThumb(
                    portrait,
                    modifier = Modifier.fillMaxSize(),
                    imageBorderRadius = 16.dp,
                    objectFit = ContentScale.Crop
                )
            }
        }
    }
}

/** 将账本成员列表转换为页面使用的结清权限成员列表。 */
private fun List<BookServiceBookContact>.toPermissionContacts(): List<UnclearedPermissionContact> {
    // mapNotNull drops every contact whose userId is 0 or negative, which keeps the LazyColumn
    // keys and toggle matching on valid IDs only.
    return mapNotNull { item ->
        val userId = item.userId
        if (userId <= 0L) return@mapNotNull null
        UnclearedPermissionContact(
            userId = userId,
            name = item.name.ifBlank { item.nickname }.trim(),
            role = item.role,
            roleName = item.roleName,
            portrait = item.portrait,
            isUncleared = item.isUncleared
        )
    }
}

/**
 * Missing, null or non-numeric values fall through to "status", and then to 0. A Boolean true
 * counts as 1, so it is never equal to 200.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * A numeric or Boolean msg is turned into text. A missing, null, other-typed or blank msg gives
 * defaultMsg.
 */
private fun Map<String, Any?>.responseMsg(defaultMsg: String = "操作失败"): String = this["msg"].asString(defaultMsg).ifBlank { defaultMsg }

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        // JSONObject.NULL is treated the same as Kotlin null. Map keys are converted with
        // toString, and values are converted recursively through deepJsonValue.
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.deepJsonValue() }
        is JSONObject -> toDeepMap()
        is String -> runCatching { JSONObject(this).toDeepMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun JSONObject.toDeepMap(): Map<String, Any?> {
    // A LinkedHashMap keeps the keys in the order the JSONObject iterator returns them.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // opt returns the raw value without throwing, and nested objects and arrays are converted
        // recursively.
        result[key] = opt(key).deepJsonValue()
    }
    return result
}

private fun JSONArray.toDeepList(): List<Any?> {
    // Builds a list of the same length in which index i holds the converted element i, with nested
    // JSON converted recursively.
    return List(length()) { index ->
        opt(index).deepJsonValue()
    }
}

private fun Any?.deepJsonValue(): Any? = when (this) {
    is JSONObject -> toDeepMap()
    is JSONArray -> toDeepList()
    // JSON null becomes Kotlin null, and primitive values pass through unchanged.
    JSONObject.NULL -> null
    else -> this
}
