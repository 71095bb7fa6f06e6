/*
 * Renders a tappable "direct superior" row for a record-creation form and keeps the chosen name
 * and user id in sync with the caller's RecordBossDoc. Tapping hides the keyboard and navigates to
 * a selector route, passing EVENT_KEY so the selector can send its result back as an event. A
 * sticky event is read once, and a live listener then copies any changed name or id into local
 * state, the doc and onDocChange. Each time the id changes, the avatar is fetched again over HTTP.
 * The private converters at the end turn loosely typed payloads into maps, lists, text and longs,
 * falling back to defaults.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Boss

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.BossRouteParams
import cn.valrorio.common.models.BossSelectorItem
import cn.valrorio.common.models.BossUserQueryParams
import cn.valrorio.common.models.RecordBossDoc
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Used both as the selector's event key in the route params and as the key this composable reads
 * and listens on, so the two must match.
 */
private const val EVENT_KEY = "doc.boss"
private const val SELECTOR_ROUTE = "pages/book/common/selector/selector"
private const val USERS_INFO_API = "user/get/usersInfo"

@Composable
fun RecordCreateBoss(
    bookId: Long = 0L,
    doc: RecordBossDoc = RecordBossDoc(),
    onDocChange: (RecordBossDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }

    // 颜色。
    val borderColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val valueColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val iconColor = colorResource(R.color.color_606060)

    // 当前直属上级，随 doc 变化重置。
    val boss = remember(doc) { mutableStateOf(doc.boss) }
    // Keyed on doc, so a new doc instance replaces these holders with fresh ones seeded from it.
    // The listener below reaches them through rememberUpdatedState for this reason.
    val bossId = remember(doc) { mutableStateOf(doc.bossId) }

    // 上级头像：从 usersInfo 返回的 portrait 读取。
    val bossAvatar = remember { mutableStateOf("") }

    // doc 变化时同步名称和 id。
    LaunchedEffect(doc) {
        boss.value = doc.boss
        bossId.value = doc.bossId
    }

    // bossId 变化时重新拉取头像。
    LaunchedEffect(bossId.value) {
        // Runs again on each id change, and any fetch still running is cancelled. An id of 0 or
        // below clears the avatar without a request.
        bossAvatar.value = fetchBossAvatar(bossId.value)
    }

    // Updates local state, mutates the passed doc in place and emits a new RecordBossDoc. With no
    // arguments it re-sends the current values.
    fun notifyChange(name: String = boss.value, userId: Long = bossId.value) {
        boss.value = name
        bossId.value = userId
        doc.boss = name
        doc.bossId = userId
        onDocChange(RecordBossDoc(name, userId))
    }

    // 收起键盘。
    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // 打开选择器，结果通过 doc.boss 事件以 name/userId 回写。
    fun handleClick() {
        hideKeyboard()
        onNavigate(
            SELECTOR_ROUTE,
            BossRouteParams(
                "选择直属上级",
                EVENT_KEY,
                BossSelectorItem(
                    boss.value,
                    bossId.value.coerceAtLeast(0L)
                ),
                bookId,
                false
            ).toRouteMap()
        )
    }

    // Latest state holders and callback, read by the long-lived listener below.
    val currentBoss = rememberUpdatedState(boss)
    val currentBossId = rememberUpdatedState(bossId)
    // Wraps the latest notifyChange, which captures the current doc, so the listener never writes
    // into a doc that has been replaced.
    val currentNotify = rememberUpdatedState<(String, Long) -> Unit>({ name, userId -> notifyChange(name, userId) })

    // Keyed on Unit, so it subscribes once per entry into composition and unsubscribes on dispose.
    DisposableEffect(Unit) {
        // 先读取一次 sticky 值。
        val stickyPayload = EventUtil.consumeSticky(EVENT_KEY)?.asMap()
        if (stickyPayload != null) {
            // A missing or blank name, or a non-numeric userId, falls back to the current value.
            // For example, {"userId":"42"} keeps the name and sets the id to 42.
            val name = stickyPayload["name"].asText(boss.value)
            val userId = stickyPayload["userId"].asLong(bossId.value)
            // Skips the write when nothing changed, which avoids an onDocChange call with the same
            // values.
            if (name != boss.value || userId != bossId.value) {
                notifyChange(name, userId)
            }
        }

        val handlerId = EventUtil.on(EVENT_KEY) { payload ->
            // name/userId 有变化时才回写。
            val map = payload.asMap() ?: return@on
            // Reads through two holders: the updated-state wrapper, then the current mutable
            // state, which is swapped whenever doc changes.
            val name = map["name"].asText(currentBoss.value.value)
            val userId = map["userId"].asLong(currentBossId.value.value)
            if (name != currentBoss.value.value || userId != currentBossId.value.value) {
                currentNotify.value(name, userId)
            }
        }

        onDispose {
            EventUtil.off(EVENT_KEY, handlerId)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            // 底部 0.5dp 分隔线。
            .drawBehind {
                val strokeWidth = 0.5.dp.toPx()
                // Centres the stroke half its width above the bottom edge so the whole line stays
                // inside the row's bounds.
                val lineY = size.height - strokeWidth / 2f
                drawLine(
                    color = borderColor,
                    start = Offset(x = 0f, y = lineY),
                    end = Offset(x = size.width, y = lineY),
                    strokeWidth = strokeWidth
                )
            }
            .clickable(interactionSource = interactionSource, indication = null, onClick = ::handleClick),
        // align-items: center
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标题：字号 displayService.getFontSize(15f)，颜色 color_000000。
        Text(
            text = "直属上级",
            color = titleColor,
            fontSize = displayService.getFontSize(15f).sp
        )

        // Takes all width left after the title, and its children are pushed to the right end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像：只有非空时渲染。
            if (bossAvatar.value.isNotBlank()) {
                ImageThumb(
                    bossAvatar.value,
                    Modifier.size(30.dp),
                    30.dp,
                    30.dp,
                    40.dp,
                    ContentScale.Crop
                )
                Spacer(Modifier.width(7.5.dp))
            }

            // 已选择时 color_000000 + 加粗；未选择时 color_8B8B8B + 默认字重。
            val bossDisplayName = boss.value
            val hasBoss = bossDisplayName.isNotBlank()
            Text(
                text = if (hasBoss) bossDisplayName else "未选择",
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(end = 5.dp),
                color = if (hasBoss) valueColor else placeholderColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (hasBoss) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // 箭头：color_606060，大小 11。
            Icon(
                "\ueac3",
                11f,
                iconColor
            )
        }
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // Takes "code", falling back to "status". If both are missing it gives 0, and a string such as
    // "200" parses to 200.
    return (this["code"] ?: this["status"]).asLong().toInt()
}

private suspend fun fetchBossAvatar(targetBossId: Long): String {
    // Non-positive ids mean nothing is selected, so no request is made.
    if (targetBossId <= 0L) return ""
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            USERS_INFO_API,
            BossUserQueryParams(listOf(targetBossId.toString())).toMap()
        )
        if (response.responseCode() != 200) return ""
        val list = response["data"].asMapList()
        // Matches by id, not by position, so an unrelated or reordered entry is not used. A
        // numeric string userId also matches.
        val user = list.firstOrNull { it["userId"].asLong() == targetBossId } ?: return ""
        user["portrait"].asText()
    } catch (_: Exception) {
        ""
    }
}

/**
 * Map keys are turned into strings with toString. A string is parsed as a JSON object, and invalid
 * JSON gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> {
        val json = this
        json.keys().asSequence().associateWith { json.opt(it) }
    }
    is String -> runCatching {
        val json = JSONObject(this)
        json.keys().asSequence().associateWith { json.opt(it) }
    }.getOrNull()
    else -> null
}

/**
 * Elements that do not convert to a map are dropped. An unparseable string gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> {
        val array = this
        buildList {
            for (i in 0 until array.length()) {
                array.opt(i).asMap()?.let { add(it) }
            }
        }
    }
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * A blank string counts as absent, so an event cannot clear the name to blank. Numbers and
 * booleans are turned into text.
 */
private fun Any?.asText(default: String = ""): String = when (this) {
    null, JSONObject.NULL -> default
    is String -> this.ifBlank { default }
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Fractional numbers are truncated by toLong, for example 42.9 becomes 42. Strings that are not
 * integers give the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> default
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    else -> default
}
