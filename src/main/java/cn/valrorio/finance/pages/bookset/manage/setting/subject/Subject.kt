/*
 * Renders a settings screen that edits a bookset's subject coding: the number of levels (encLevel)
 * and the segment length for each level (encoder). On start it takes the bookset from navigation
 * params, else from the local database for the current user and bookset, else from
 * booksetManagerService, and always runs it through normalized(). Two SelectSingle pickers change
 * the level count and the per-level lengths. Saving shows a confirm modal, posts the values, fires
 * update events and returns via onBack. The private helpers below turn loosely typed maps, JSON
 * objects and JSON strings into SubjectBookset values.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound for encLevel, used both by normalized() and as the last option in the level picker.
 */
private const val MAX_SUBJECT_LEVEL = 9
/**
 * Shared height of the clickable and static rows so both row kinds line up.
 */
private const val ROW_HEIGHT_DP = 52

@Composable
fun SettingSubjectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The logger is only used when the save request throws.
    val logger = remember { Logger("BooksetSettingSubjectPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val customKeyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    val levelController = remember { SelectSingleController() }
    val lenController = remember { SelectSingleController() }
    // Starts from a normalized empty bookset so the first frame already has a level in range and a
    // non-empty encoder; the LaunchedEffect below replaces it.
    var bookset by remember { mutableStateOf(normalized(SubjectBookset())) }
    // Level as first loaded. It is the lowest level the picker offers, and the save dialog
    // compares against it to choose its warning text.
    val originEncLevel = remember { mutableIntStateOf(4) }
    // Encoder index the length picker was opened for, read back in onLenConfirm because the picker
    // result carries only the chosen value.
    var lenPickIndex by remember { mutableIntStateOf(0) }
    // Guards submitSave against a second request while one is in flight and disables the save
    // button.
    var isSaving by remember { mutableStateOf(false) }
    // Passed to rememberHasUnsavedChanges, and set only after the real bookset has been assigned.
    var isInitialized by remember { mutableStateOf(false) }

    // Reruns when params change, and each branch sets bookset, originEncLevel and isInitialized
    // together.
    LaunchedEffect(params) {
        val sourceBookset = parseSubjectBooksetFromParams(params)
        // A positive bsId means the params carried a usable bookset, so the database and service
        // lookups are skipped.
        if (sourceBookset.bsId > 0) {
            bookset = normalized(sourceBookset)
            originEncLevel.intValue = bookset.encLevel
            isInitialized = true
            return@LaunchedEffect
        }

        // The database read runs on Dispatchers.IO; a null result falls back to the bookset held
        // by booksetManagerService.
        val fromDb = withContext(Dispatchers.IO) { loadCurrentSubjectBooksetFromLocalDb() }
        val fallback = fromDb ?: toSubjectBookset(booksetManagerService.getBookset())
        bookset = normalized(fallback)
        originEncLevel.intValue = bookset.encLevel
        isInitialized = true
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(bookset, isInitialized, params)

    // Every edit goes through normalized(), so the level stays clamped and the encoder stays long
    // enough for it.
    fun saveValue(nextValue: SubjectBookset) {
        bookset = normalized(nextValue)
    }

    // Runs only after the user confirms the modal in onSave.
    fun submitSave() {
        // Returns at once while a save is in flight, so repeated taps send one request.
        if (isSaving) return
        isSaving = true

        val nextBookset = normalized(bookset)
        // encoder is sent as a JSON array string, e.g. [4, 2, 2] becomes "[4,2,2]"; uid comes from
        // userService.
        val requestData = mapOf<String, Any?>(
            "uid" to userService.getRuntimeUserId(),
            "bsId" to nextBookset.bsId,
            "encLevel" to nextBookset.encLevel,
            "encoder" to toJsonString(nextBookset.encoder)
        )
        Uni.showLoading()

        scope.launch {
            try {
                // A missing code and status reads as 0, which counts as a failure and shows the
                // server msg or the fallback text.
                val resp = httpManager.post<Map<String, Any?>>("finance/bookset/encoder/upt", requestData)
                if (responseCode(resp) != 200) {
                    Uni.showToast(responseMsg(resp, "保存失败"))
                } else {
                    // The sticky event carries the saved values as a plain map; the reload event
                    // carries the current time as its token.
                    EventUtil.fireSticky("bookset.uptSub", toMapValue(nextBookset))
                    EventUtil.fire(
                        "bookset.reload",
                        mapOf(
                            "token" to System.currentTimeMillis()
                        )
                    )
                    Uni.showToast("保存成功")
                    // Waits one second before leaving so the success toast can be seen.
                    delay(1000)
                    onBack()
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is not reported as a network error.
                throw e
            } catch (e: Exception) {
                logger.error("[BooksetSubject] save encoder error", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                isSaving = false
            }
        }
    }

    // Offers levels from the original level up to MAX_SUBJECT_LEVEL, so the level cannot be set
    // below what was loaded. With originEncLevel 4 the options are 4级 to 9级, six items.
    fun openLevelPicker() {
        val minLevel = maxOf(originEncLevel.intValue, 1)
        val items = ArrayList<SelectSingleOptionInputItem>()
        for (level in minLevel..MAX_SUBJECT_LEVEL) {
            items.add(SelectSingleOptionInputItem(label = "${level}级", value = level))
        }
        levelController.open.invoke(
            SelectSingleOpenParams(
                value = bookset.encLevel.toString(),
                tip = "选择编码级数",
                options = items
            )
        )
    }

    // Remembers which index is being edited before opening. If the encoder has no entry there, the
    // preselected value is 4 for index 0 and 2 otherwise.
    fun openLengthPicker(index: Int) {
        lenPickIndex = index
        val currentLen = bookset.encoder.getOrElse(index) { if (index == 0) 4 else 2 }
        lenController.open.invoke(
            SelectSingleOpenParams(
                value = currentLen.toString(),
                tip = "选择编码位数",
                options = lengthOptions()
            )
        )
    }

    fun onLevelConfirm(value: SelectSingleResult) {
        // A non-numeric result reads as 0 and is ignored by the check below.
        val level = asInt(value.value)
        if (level <= 0) return

        // Changing the level rebuilds the encoder from defaults and drops earlier custom lengths;
        // a level of 3 gives [4, 2, 2].
        val nextEncoder = ArrayList<Long>(level)
        for (i in 0 until level) {
            nextEncoder.add(if (i == 0) 4L else 2L)
        }
        saveValue(bookset.copy(encLevel = level, encoder = nextEncoder))
    }

    fun onLenConfirm(value: SelectSingleResult) {
        val nextLen = asLong(value.value)
        // Rejects non-positive lengths and index 0, whose length is fixed, as well as any index
        // past the current encoder.
        if (nextLen <= 0 || lenPickIndex <= 0 || lenPickIndex >= bookset.encoder.size) return

        val nextEncoder = bookset.encoder.toMutableList()
        nextEncoder[lenPickIndex] = nextLen
        saveValue(bookset.copy(encoder = nextEncoder))
    }

    fun onSave() {
        // Any level different from the loaded one switches the dialog to the warning that the
        // change cannot be undone.
        val confirmText = if (bookset.encLevel != originEncLevel.intValue) {
            "增加编码长度之后就无法返回设置了，确定需要增加编码长度吗？"
        } else {
            "确定保存吗？"
        }
        Uni.showModal(
            title = "提示",
            content = confirmText,
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (result.confirm) submitSave()
            }
        )
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // hasUnsavedChanges lets the bar ask before leaving, and its save choice goes through
            // the same confirm modal as the footer button.
            NavBar(
                title = "科目参数设置",
                onBackClick = onBack,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = { onSave() }
            )

            // weight(1f) makes this scrolling list take the space between the nav bar and the
            // footer.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ValuePickerRow(
                    title = "科目层级",
                    value = "${bookset.encLevel}级",
                    topMargin = 5.dp,
                    valueColor = R.color.color_000000,
                    iconColor = R.color.color_000000,
                    onClick = { openLevelPicker() }
                )

                // Shows the first segment length read-only; 4 is displayed if the encoder is
                // empty.
                StaticValueRow(
                    title = "编码长度",
                    value = "${bookset.encoder.getOrElse(0) { 4 }}位",
                    topMargin = 5.dp
                )

                // The first segment length is fixed; only deeper levels are editable.
                bookset.encoder.take(bookset.encLevel).forEachIndexed { index, value ->
                    if (index > 0) {
                        ValuePickerRow(
                            title = "",
                            value = "${value}位",
                            valueColor = R.color.color_000000,
                            iconColor = R.color.color_000000,
                            onClick = { openLengthPicker(index) }
                        )
                    }
                }
            }

            // Kept outside the scrolling column so the save button stays visible.
            SaveFooter(
                safeAreaBottom = customKeyboardSafeAreaBottom,
                isSaving = isSaving,
                onSave = { onSave() }
            )
        }

        // Both pickers sit in the outer Box after the Column, so they draw above the page content.
        SelectSingle(controller = levelController, onConfirm = { value -> onLevelConfirm(value) })
        SelectSingle(controller = lenController, onConfirm = { value -> onLenConfirm(value) })
    }
}

/**
 * A clickable row: bold title on the left, value text and an icon on the right.
 */
@Composable
private fun ValuePickerRow(
    title: String,
    value: String,
    topMargin: Dp = 0.dp,
    valueColor: Int,
    iconColor: Int,
    onClick: () -> Unit
) {
    // Press feedback and click handling come from PressableRow; this function only lays out the
    // right-hand side.
    PressableRow(topMargin = topMargin, onClick = onClick) {
        RowTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value,
                modifier = Modifier.padding(end = 7.5.dp),
                color = colorResource(valueColor),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon("\ueab5", 14f, colorResource(iconColor))
        }
    }
}

/**
 * Same layout as ValuePickerRow but with no click handler and gray value and icon, marking the
 * value as read-only.
 */
@Composable
private fun StaticValueRow(
    title: String,
    value: String,
    topMargin: Dp
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = topMargin, end = 0.dp, bottom = 0.dp)
            .height(ROW_HEIGHT_DP.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value,
                modifier = Modifier.padding(end = 7.5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon("\ueab5", 14f, colorResource(R.color.color_A9A9A9))
        }
    }
}

/**
 * Row with no ripple; pressed is read from its own interaction source and the background switches
 * to the pressed color while touched.
 */
@Composable
private fun PressableRow(
    topMargin: Dp,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    val clickSource = remember { MutableInteractionSource() }
    val pressed = clickSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .height(ROW_HEIGHT_DP.dp)
            .background(colorResource(if (pressed.value) R.color.color_pressed else R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .clickable(
                interactionSource = clickSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
private fun RowTitle(title: String) {
    Text(
        text = title,
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Footer whose bottom padding and height grow with the keyboard safe area. With safeAreaBottom 0
 * the padding is 10dp and the height 74dp; with 34dp both use 34dp, giving a height of 88dp.
 */
@Composable
private fun SaveFooter(
    safeAreaBottom: Dp,
    isSaving: Boolean,
    onSave: () -> Unit
) {
    val bottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(footerHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SaveButton(enabled = !isSaving, onSave = onSave)
    }
}

/**
 * Pill-shaped save button. When disabled it is gray and its clickable is off, so presses neither
 * recolor it nor call onSave.
 */
@Composable
private fun SaveButton(
    enabled: Boolean,
    onSave: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState()
    val baseColor = if (enabled) R.color.color_C40000 else R.color.color_A9A9A9
    // Being disabled takes precedence over being pressed, so a disabled button never shows the
    // pressed color.
    val resolvedColor = when {
        !enabled -> colorResource(baseColor)
        pressed.value -> colorResource(R.color.color_pressed)
        else -> colorResource(baseColor)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(resolvedColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled
            ) { onSave() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns null unless there are a positive user id, a positive current bsId and a matching stored
 * entity. If the entity's jsonData cannot be read as a bookset, a bookset with only bsId set is
 * returned, and the caller normalizes it.
 */
private suspend fun loadCurrentSubjectBooksetFromLocalDb(): SubjectBookset? {
    val runtimeUserId = userService.getRuntimeUserId()
    val currentBsId = booksetManagerService.getCurrentBsId()
    if (runtimeUserId <= 0 || currentBsId <= 0) return null

    val entity = dbManager.listBooksetEntities().firstOrNull {
        it.userId == runtimeUserId && it.bsId == currentBsId
    } ?: return null

    asMap(entity.jsonData)?.let { map ->
        toSubjectBookset(map)?.let { return it }
    }

    return SubjectBookset(bsId = entity.bsId)
}

/**
 * The payload may sit under "param" as a map, JSONObject or JSON string; inside it the bookset may
 * sit under "bookset" or be the payload itself.
 */
private fun parseSubjectBooksetFromParams(params: Map<String, Any?>): SubjectBookset {
    val payload = asMap(params["param"]) ?: params
    return asSubjectBookset(payload["bookset"] ?: payload)
}

/**
 * Anything that cannot be read as a map ends up as SubjectBookset(), whose bsId the caller's
 * positivity check then rejects.
 */
private fun asSubjectBookset(value: Any?): SubjectBookset {
    if (value is SubjectBookset) return normalized(value)
    if (value is Bookset) return toSubjectBookset(value)

    return asMap(value)
        ?.let { map -> toSubjectBookset(map) }
        ?: SubjectBookset()
}

private fun toSubjectBookset(bookset: Bookset): SubjectBookset {
    return normalized(
        SubjectBookset(
            bsId = bookset.bsId,
            encLevel = bookset.encLevel,
            encoder = bookset.encoder
        )
    )
}

/**
 * A missing encLevel defaults to 4; a missing or unreadable encoder becomes empty and is refilled
 * by normalized().
 */
private fun toSubjectBookset(map: Map<String, Any?>): SubjectBookset {
    return normalized(
        SubjectBookset(
            bsId = asLong(map["bsId"]),
            encLevel = asInt(map["encLevel"], 4),
            encoder = asLongList(map["encoder"])
        )
    )
}

// Clamps the level and pads the encoder so every level has a positive segment length.
private fun normalized(value: SubjectBookset): SubjectBookset {
    // Example: encLevel 6 with encoder [0, 3] becomes level 6 with [4, 3, 2, 2, 2, 2]; level 0
    // with an empty encoder becomes level 1 with [4, 2, 2, 2].
    val normalizedLevel = value.encLevel.coerceIn(1, MAX_SUBJECT_LEVEL)
    val encoderTemp = value.encoder.toMutableList()
    if (encoderTemp.isEmpty()) {
        encoderTemp.addAll(listOf(4L, 2L, 2L, 2L))
    }
    if ((encoderTemp.firstOrNull() ?: 0L) <= 0L) {
        if (encoderTemp.isEmpty()) {
            encoderTemp.add(4L)
        } else {
            encoderTemp[0] = 4L
        }
    }
    // Only pads; an encoder longer than the level is kept, and the screen reads just its first
    // encLevel entries.
    while (encoderTemp.size < normalizedLevel) {
        encoderTemp.add(2L)
    }
    return value.copy(encLevel = normalizedLevel, encoder = encoderTemp)
}

private fun toMapValue(value: SubjectBookset): Map<String, Any?> {
    return mapOf(
        "bsId" to value.bsId,
        "encLevel" to value.encLevel,
        "encoder" to value.encoder
    )
}

/**
 * Length choices offered for levels after the first.
 */
private fun lengthOptions(): List<SelectSingleOptionInputItem> {
    return listOf(
        SelectSingleOptionInputItem(label = "4位", value = 4),
        SelectSingleOptionInputItem(label = "3位", value = 3),
        SelectSingleOptionInputItem(label = "2位", value = 2)
    )
}

private fun responseCode(resp: Map<String, Any?>): Int {
    // Takes "code" first and falls back to "status" when code is absent or JSON null.
    return asInt(resp["code"] ?: resp["status"])
}

private fun responseMsg(resp: Map<String, Any?>, fallback: String): String {
    // A msg that is missing, not a string, number or boolean, or blank gives the fallback text.
    return asString(resp["msg"], fallback).ifBlank { fallback }
}

/**
 * Map keys are converted to strings; a string is parsed as a JSON object, and a parse failure
 * gives null rather than an exception.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * JSONObject.NULL values become Kotlin null, and nested objects and arrays are converted
 * recursively.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        out[key] = normalizeJsonValue(json.opt(key).takeIf { it != JSONObject.NULL })
    }
    return out
}

private fun toListValue(json: JSONArray): List<Any?> {
    val out = mutableListOf<Any?>()
    for (index in 0 until json.length()) {
        out.add(normalizeJsonValue(json.opt(index).takeIf { it != JSONObject.NULL }))
    }
    return out
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Every form drops entries that are not positive numbers. For example, "4, 2,x,0" gives [4, 2],
 * and "[4,2]" is parsed as a JSON array; an unparsable array string gives an empty list.
 */
private fun asLongList(value: Any?): List<Long> {
    return when (value) {
        is JSONArray -> toListValue(value).mapNotNull { asLong(it).takeIf { n -> n > 0L } }
        is Iterable<*> -> value.mapNotNull { asLong(it).takeIf { n -> n > 0L } }
        is Array<*> -> value.mapNotNull { asLong(it).takeIf { n -> n > 0L } }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.startsWith("[")) {
                runCatching { toListValue(JSONArray(trimmed)).mapNotNull { asLong(it).takeIf { n -> n > 0L } } }
                    .getOrDefault(emptyList())
            } else {
                trimmed.split(",")
                    .mapNotNull { it.trim().toLongOrNull() }
                    .filter { it > 0L }
            }
        }
        else -> emptyList()
    }
}

/**
 * Numbers are truncated by toLong, booleans map to 1 or 0, and anything else unreadable gives
 * defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong for Int; a numeric string outside the Int range does not parse and gives
 * defaultValue.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Maps, lists and other objects are not stringified and give defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Null becomes an empty string. Maps and collections are wrapped in JSONObject or JSONArray, and
 * any other value uses its own toString.
 */
private fun toJsonString(value: Any?): String {
    return when (value) {
        null -> ""
        is JSONObject -> value.toString()
        is JSONArray -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is Iterable<*> -> JSONArray(value.toList()).toString()
        is Array<*> -> JSONArray(value.toList()).toString()
        else -> value.toString()
    }
}
