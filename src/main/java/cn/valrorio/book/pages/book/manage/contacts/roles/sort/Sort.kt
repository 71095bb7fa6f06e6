/*
 * Shows a list of roles that the user reorders by long-pressing a row and dragging it, and
 * broadcasts the new order once a drag ends with a changed order. The roles are parsed from the
 * route params inside a LaunchedEffect. The committed order lives in `roles` and the order shown
 * during a drag lives in `previewRoles`. Every row is placed by a pixel offset inside one
 * fixed-height Box, so the dragged row follows the finger while the other rows jump to their
 * preview slots. Gesture callbacks arrive as start, then repeated moves, then end or cancel; only
 * end commits and emits.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.sort

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BookManageContactsRolesSortPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Colors are resolved here and passed down to each row, so SortRoleRow does no resource
    // lookups of its own.
    val pageBg = colorResource(id = R.color.color_F0F0F0)
    val cardBg = colorResource(id = R.color.color_FFFFFF)
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val titleColor = colorResource(id = R.color.color_333333)
    val iconColor = colorResource(id = R.color.color_8B8B8B)
    val density = LocalDensity.current

    // `roles` is the committed order and `previewRoles` is what is drawn while a drag is active. A
    // `draggingId` of 0 means idle, which never clashes with a real role because toRole rejects
    // ids of 0 or less. Both drag indexes are -1 while idle, and `dragOffsetPx` is the finger's
    // travel measured from the dragged row's starting slot.
    var roles by remember { mutableStateOf<List<SortCustomRole>>(emptyList()) }
    var previewRoles by remember { mutableStateOf<List<SortCustomRole>>(emptyList()) }
    var draggingId by remember { mutableLongStateOf(0L) }
    var dragFromIndex by remember { mutableStateOf(-1) }
    var dragOverIndex by remember { mutableStateOf(-1) }
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // Offsets and target slots are counted in this pixel height, so each row must be exactly
    // SORT_ROW_HEIGHT_DP tall, which SortRoleRow enforces.
    val rowHeightPx = with(density) { SORT_ROW_HEIGHT_DP.dp.toPx() }

    fun resetIndexes(list: List<SortCustomRole>): List<SortCustomRole> =
        list.mapIndexed { index, role -> role.withIndex(index) }

    // Searches the committed list, not the preview, because drag indexes are always relative to
    // `roles`.
    fun findIndexById(id: Long): Int = roles.indexOfFirst { it.id == id }

    // Removes the item at `from`, then inserts it at `to` in the shortened list. For example,
    // [A,B,C,D] moved from 0 to 2 becomes [B,C,D], then [B,C,A,D]. Out-of-range or equal indexes
    // return the same list instance.
    fun moved(list: List<SortCustomRole>, from: Int, to: Int): List<SortCustomRole> {
        if (from !in list.indices || to !in list.indices) return list
        if (from == to) return list
        return list.toMutableList().apply { add(to, removeAt(from)) }
    }

    // Compares ids position by position only, so changes to other fields do not count as a
    // reorder.
    fun hasSameOrder(first: List<SortCustomRole>, second: List<SortCustomRole>): Boolean =
        first.size == second.size && first.indices.all { first[it].id == second[it].id }

    // Publishes the new order together with the moved role and the role now in front of it.
    fun emitSortChange(list: List<SortCustomRole>, draggedId: Long) {
        // When the dragged id is missing, the index falls back to the hovered slot and then to the
        // last item. The `frontData` key is left out when the moved role ends up first.
        if (list.isEmpty()) return
        var index = list.indexOfFirst { it.id == draggedId }
        if (index < 0) index = dragOverIndex
        if (index !in list.indices) index = list.lastIndex
        val payload = mutableMapOf(
            "list" to list.map { it.toRouteMap() },
            "data" to list[index].toRouteMap()
        )
        if (index > 0) {
            payload["frontData"] = list[index - 1].toRouteMap()
        }
        // Receivers must match this event name and the keys `list`, `data` and `frontData`.
        EventUtil.fireSticky("roles.sort-item", payload)
    }

    // Restores the idle values that startDrag, dragMove, finishDrag and rowOffsetPx test for.
    fun clearDragState() {
        draggingId = 0L
        dragFromIndex = -1
        dragOverIndex = -1
        dragOffsetPx = 0f
    }

    fun startDrag(roleId: Long) {
        val index = findIndexById(roleId)
        // Ignores ids that are not positive or are no longer in the list. The preview starts as a
        // copy of the committed order.
        if (roleId > 0L && index in roles.indices) {
            previewRoles = roles
            draggingId = roleId
            dragFromIndex = index
            dragOverIndex = index
            dragOffsetPx = 0f
        }
    }

    // Keeps the dragged row inside the list bounds and previews the order at the row it hovers over.
    fun dragMove(deltaY: Float) {
        val dragId = draggingId
        if (dragId <= 0L) return
        val size = roles.size
        if (dragFromIndex !in 0 until size || rowHeightPx <= 0f) return
        // The offset is clamped so the row cannot pass either end. With 5 rows, a start index of 1
        // and 100px rows, the offset range is -100..300. An offset of 160 gives 1.6, which rounds
        // to 2, so the target is slot 3. An offset of -60 rounds to -1, so the target is slot 0.
        val maxOffset = (roles.lastIndex - dragFromIndex) * rowHeightPx
        val minOffset = -dragFromIndex * rowHeightPx
        dragOffsetPx = (dragOffsetPx + deltaY).coerceIn(minOffset, maxOffset)
        val target = (dragFromIndex + (dragOffsetPx / rowHeightPx).roundToInt()).coerceIn(0, roles.lastIndex)
        // Skips rebuilding the preview when the slot is unchanged and the preview still holds the
        // dragged role.
        if (target == dragOverIndex && previewRoles.indexOfFirst { it.id == dragId } >= 0) return
        // The preview is always rebuilt from the committed list with a single move, so successive
        // hover changes never compound earlier moves.
        previewRoles = moved(roles, dragFromIndex, target)
        dragOverIndex = target
    }

    fun finishDrag() {
        val dragId = draggingId
        if (dragId <= 0L) {
            clearDragState()
            return
        }
        // Falls back to the committed roles if the preview is empty, then renumbers the result by
        // position.
        val finalRoles = resetIndexes(previewRoles.ifEmpty { roles })
        // Commits and emits only when the order really changed; a drop back at the starting slot
        // just restores the preview.
        if (!hasSameOrder(roles, finalRoles)) {
            roles = finalRoles
            previewRoles = finalRoles
            emitSortChange(finalRoles, dragId)
        } else {
            previewRoles = roles
        }
        clearDragState()
    }

    fun cancelDrag() {
        previewRoles = roles
        clearDragState()
    }

    // The dragged row is drawn at its start slot plus the finger offset, so it moves smoothly.
    // Every other row snaps to its index in the displayed list.
    fun rowOffsetPx(role: SortCustomRole, index: Int): Float {
        if (draggingId == role.id && dragFromIndex >= 0) {
            return dragFromIndex * rowHeightPx + dragOffsetPx
        }
        return index * rowHeightPx
    }

    // Keyed on `params`, so new params re-parse the roles and replace both lists. When no valid
    // role is found, the page shows a failure toast and navigates back.
    LaunchedEffect(params) {
        val initialState = buildInitialState(params)
        if (!initialState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        roles = resetIndexes(initialState.roles)
        previewRoles = roles
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
    ) {
        NavBar(title = "排序", onBackClick = onBack)

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1.0f)
                .background(pageBg)
        ) {
            // All rows sit in this one item, so the LazyColumn only provides scrolling and does
            // not compose rows lazily.
            item(key = "roles_sort_rows") {
                val displayRoles = if (draggingId > 0L) previewRoles else roles
                // The height is row count times row height, because the rows are stacked by
                // offsets rather than by Column layout.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((displayRoles.size.coerceAtLeast(0) * SORT_ROW_HEIGHT_DP).dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // key(role.id) keeps each row's composition, and with it its running drag
                    // gesture, tied to its role while the preview order shuffles mid-drag.
                    displayRoles.forEachIndexed { index, role ->
                        key(role.id) {
                            val isDragging = draggingId == role.id
                            val rowOffsetY = rowOffsetPx(
                                role = role,
                                index = index
                            )

                            SortRoleRow(
                                role = role,
                                isDragging = isDragging,
                                rowOffsetY = rowOffsetY,
                                cardBg = cardBg,
                                lineColor = lineColor,
                                titleColor = titleColor,
                                iconColor = iconColor,
                                onDragStart = {
                                    startDrag(role.id)
                                },
                                onDrag = ::dragMove,
                                onDragEnd = ::finishDrag,
                                onDragCancel = ::cancelDrag
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SortRoleRow(
    role: SortCustomRole,
    isDragging: Boolean,
    rowOffsetY: Float,
    cardBg: androidx.compose.ui.graphics.Color,
    lineColor: androidx.compose.ui.graphics.Color,
    titleColor: androidx.compose.ui.graphics.Color,
    iconColor: androidx.compose.ui.graphics.Color,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit
) {
    // pointerInput(Unit) never restarts its gesture coroutine, so the handlers read these states
    // to reach the newest callbacks.
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDrag = rememberUpdatedState(onDrag)
    val latestOnDragEnd = rememberUpdatedState(onDragEnd)
    val latestOnDragCancel = rememberUpdatedState(onDragCancel)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(SORT_ROW_HEIGHT_DP.dp)
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, rowOffsetY.roundToInt()) }
            .then(if (isDragging) Modifier.shadow(8.dp) else Modifier)
            .background(cardBg)
            .pointerInput(Unit) {
                // A drag starts only after a long press, so a plain vertical swipe still scrolls
                // the list.
                detectDragGesturesAfterLongPress(
                    onDragStart = { latestOnDragStart.value() },
                    onDragEnd = { latestOnDragEnd.value() },
                    onDragCancel = { latestOnDragCancel.value() },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        latestOnDrag.value(dragAmount.y)
                    }
                )
            }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1.0f)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The size goes through the display service, and long names are cut to one ellipsized
            // line so the row height stays fixed.
            Text(
                text = role.role,
                modifier = Modifier.weight(1.0f),
                color = titleColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            Box(
                modifier = Modifier
                    .width(32.dp)
                    .height(SORT_ROW_HEIGHT_DP.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.drag),
                    contentDescription = null,
                    modifier = Modifier.size(width = 20.dp, height = 25.dp),
                    colorFilter = ColorFilter.tint(iconColor)
                )
            }
        }

        DividerLine(color = lineColor)
    }
}

@Composable
private fun DividerLine(color: androidx.compose.ui.graphics.Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

/**
 * The state counts as valid only when at least one role survives parsing.
 */
private fun buildInitialState(params: Map<String, Any>): RolesSortInitialState {
    val roles = params.routeSource()["roles"].toRoleList()
    return RolesSortInitialState(roles, roles.isNotEmpty())
}

// Accepts a list, a JSON array (object or text) or a map holding a "roles" entry.
private fun Any?.toRoleList(): List<SortCustomRole> {
    // JSONObject.NULL is treated like Kotlin null, the same as in the other converters below.
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapIndexedNotNull { index, item -> item.toRole(index) }
        is JSONArray -> toListValue().mapIndexedNotNull { index, item -> item.toRole(index) }
        is String -> {
            val text = trim()
            if (text.isBlank()) {
                emptyList()
            } else {
                // Text is tried as a JSON array first. If that throws, it is parsed as a JSON
                // object and its "roles" entry is read instead. Any other type is read as a map
                // through asMap.
                runCatching {
                    JSONArray(text).toListValue().mapIndexedNotNull { index, item -> item.toRole(index) }
                }.getOrElse {
                    asMap()?.let { it["roles"].toRoleList() } ?: emptyList()
                }
            }
        }
        else -> asMap()?.get("roles").toRoleList()
    }
}

private fun Any?.toRole(defaultIndex: Int): SortCustomRole? {
    // Items without a positive id or a non-blank role are dropped. The index falls back to the
    // item's position, so {"id":"7","role":" A "} at position 2 becomes id 7, role "A", index 2.
    val map = asMap() ?: return null
    val id = map["id"].asLong()
    val role = map["role"].asString().trim()
    return if (id > 0L && role.isNotBlank()) SortCustomRole(id, role, map["index"].asInt(defaultIndex)) else null
}

/**
 * Uses a map under "param" first, then one under "data", and otherwise the params themselves.
 */
private fun Map<String, Any>.routeSource(): Map<String, Any?> =
    this["param"].asMap() ?: this["data"].asMap() ?: this

/**
 * Map keys are turned into strings. A string is parsed as a JSON object, giving null on failure.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * LinkedHashMap keeps the JSON key order, and nested values are converted recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    for (i in 0 until length()) {
        add(opt(i).toJsonValue())
    }
}

/**
 * Turns nested JSON containers into Kotlin maps and lists and JSONObject.NULL into null, so
 * callers only test Kotlin types.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Used for both each row's height and the drag arithmetic, so the two always agree.
 */
private const val SORT_ROW_HEIGHT_DP = 52f
