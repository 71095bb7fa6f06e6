/*
 * Shows a form for adding or editing one named custom item of a book, with a single-line name and
 * a multi-line default remark, and saves it to the server. BookCommonCustomAddPage reads the route
 * params once per params value in a LaunchedEffect. It unwraps them from a nested "param" or
 * "data" map when needed, and leaves the page if type or a positive book id is missing. Both save
 * buttons call onSaveTap, which may ask for confirmation first and then launches saveItem.
 * saveItem checks and cleans the name, posts to the add or modify endpoint chosen by isAdd, and on
 * success fires events with the response before calling onBack.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.math.ceil
import kotlin.math.max

/**
 * Relative endpoint used when no "item" map was passed, so the page is in add mode.
 */
private const val API_CUSTOM_ADD_ITEM = "customItem/add/item"

/**
 * Endpoint used in edit mode, when the route carried an "item" map.
 */
private const val API_CUSTOM_MODIFY_ITEM = "customItem/modify/item"

/**
 * CustomAdd, AddPage, CommonCustomAddPageBuilder and CommonCustomAddPage each forward all three
 * arguments unchanged to BookCommonCustomAddPage, so behaviour changes belong there.
 */
@Composable
fun CustomAdd(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonCustomAddPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun AddPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonCustomAddPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonCustomAddPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonCustomAddPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonCustomAddPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonCustomAddPage(params = params, modifier = modifier, onBack = onBack)
}

/**
 * Keeps all form state local; route values are copied into it by the LaunchedEffect below, so the
 * first frame shows the defaults until the effect has run.
 */
@Composable
fun BookCommonCustomAddPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("CustomAdd") }
    val scope = rememberCoroutineScope()
    // The effect, the save coroutine and the modal callback run later, and they read the latest
    // onBack through this state instead of the one captured at first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    var title by remember { mutableStateOf("新增项目") }
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var itemState by remember { mutableStateOf(CustomFormItem()) }
    // Upper bound for the name field. The route's maxLen replaces it only when positive, so 0, -3
    // or unparsable text leaves 20.
    var maxLen by remember { mutableStateOf(20) }
    var isAdd by remember { mutableStateOf(true) }
    var book by remember { mutableStateOf(CustomBookData()) }
    var parent by remember { mutableStateOf("") }
    var itemStatus by remember { mutableStateOf("") }
    var event by remember { mutableStateOf("") }
    // Keyed on params, so a new params map starts with false. It turns true only after the effect
    // has validated type and book id, and it is handed to rememberHasUnsavedChanges.
    var initialized by remember(params) { mutableStateOf(false) }

    LaunchedEffect(params) {
        initialized = false
        val routeParams = unwrapRouteParams(params)
        // A blank or missing title keeps the default title.
        title = routeParams.string("title").ifBlank { "新增项目" }
        name = routeParams.string("name")
        type = routeParams.string("type")
        maxLen = routeParams.int("maxLen").takeIf { it > 0 } ?: 20
        parent = routeParams.string("parent")
        itemStatus = routeParams.string("itemStatus")
        // A blank "event" falls back to "callbackId"; the resulting name, if any, is fired in
        // emitCustomInit.
        event = routeParams.string("event").ifBlank { routeParams.string("callbackId") }
        // A "book" map with a positive bookId wins; otherwise the top-level "bookId" is used, e.g.
        // {"bookId":"12"} yields 12 through long(), and a missing id yields 0, which fails the
        // check below.
        val rootBook = routeParams.book().takeIf { it.bookId > 0 }
            ?: CustomBookData(routeParams.long("bookId"))
        book = rootBook
        // The presence of an "item" map switches the page to edit mode. Without it the page adds a
        // new item and itemState is reset to its empty defaults.
        routeParams.map("item").let { itemState = it?.toCustomFormItem() ?: CustomFormItem(); isAdd = it == null }
        // Both conditions are required; on failure a toast is shown and the page closes while
        // initialized stays false.
        if (type.isNotBlank() && rootBook.bookId > 0L) {
            initialized = true
        } else {
            Uni.showFailToast("参数错误")
            currentOnBack()
        }
    }

    // Always fires "custom.initItems" with the save response, and also fires the caller-supplied
    // event name when one was passed.
    fun emitCustomInit(data: Map<String, Any?>) {
        EventUtil.fire("custom.initItems", data)
        if (event.isNotBlank()) EventUtil.fire(event, data)
    }

    // Runs in the composition's coroutine scope, so leaving the page cancels it. The name is
    // checked in a fixed order, and each failure has its own outcome.
    suspend fun saveItem(currentName: String) {
        val trimmedName = currentName.trim()
        // The digit check runs on the trimmed text before the blank check, so for car, newCar and
        // bookDetail a name like "A1" is refused with a toast.
        if (requiresNoNumber(type) && hasNumber(trimmedName)) {
            Uni.showToast("名称内不能含有数字")
            return
        }
        // A blank name returns silently, without a toast.
        if (trimmedName.isBlank()) return
        // A name made only of filtered symbols ends up blank after sanitizing and gets the failure
        // toast.
        val itemName = sanitizeCustomName(trimmedName)
        if (itemName.isBlank()) {
            Uni.showFailToast("名称错误，请检查")
            return
        }
        // Add mode sends itemStatus from the route; edit mode sends itemId from the edited item
        // instead.
        val payload: Map<String, Any?> = if (isAdd) {
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to book.bookId,
                "itemName" to itemName,
                "remarks" to itemState.remarks,
                "itemStatus" to itemStatus,
                "itemType" to type,
                "parent" to parent,
            )
        } else {
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to book.bookId,
                "itemId" to itemState.id,
                "itemName" to itemName,
                "remarks" to itemState.remarks,
                "itemType" to type,
                "parent" to parent,
            )
        }
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                // The endpoint follows isAdd, the same flag that shaped the payload above.
                httpManager.post<Map<String, Any?>>(if (isAdd) API_CUSTOM_ADD_ITEM else API_CUSTOM_MODIFY_ITEM, payload)
            }
            Uni.hideLoading()
            // responseCode reads "code" and falls back to "status". Anything but 200, including a
            // missing value that becomes 0, shows the server message or the generic failure text.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("操作失败"))
                return
            }
            Uni.showSuccessToast("保存成功")
            // The one-second pause lets the success toast show before the events fire and the page
            // closes.
            delay(1000)
            emitCustomInit(response)
            currentOnBack()
        } catch (e: Exception) {
            logger.error(if (isAdd) "[CustomAdd] addItem failed" else "[CustomAdd] modifyItem failed", e.message ?: "")
            Uni.hideLoading()
            // Loading is hidden before cancellation is rethrown, so a cancelled save does not
            // leave the overlay up; other exceptions only show a network toast.
            if (e is CancellationException) throw e
            Uni.showFailToast("网络异常，请稍候再试")
        }
    }

    // Shared by the nav-bar save text, the bottom button and the unsaved-changes save action.
    fun onSaveTap() {
        // The name is captured at tap time, so edits made while the confirmation modal is open are
        // not saved by that tap.
        val itemName = itemState.itemName
        // Only edits of the listed types ask first; adds and other types save directly.
        if (shouldConfirmModify(isAdd, type)) {
            Uni.showModal(
                title = "注意",
                content = "确定修改吗？（修改之后以前使用原名称的都将变成修改后的名称）",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
                success = { result ->
                    if (result.confirm) {
                        scope.launch { saveItem(itemName) }
                    }
                },
            )
            return
        }
        scope.launch { saveItem(itemName) }
    }

    // Computed from the whole draft item together with the init flag and params, and passed to
    // NavBar as its unsaved-changes flag.
    val hasUnsavedChanges = rememberHasUnsavedChanges(itemState, initialized, params)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // When the system navigation bar has height, it is used for both the bottom inset and the
        // button padding. Otherwise fixed values apply: 0 dp gives a 20 dp inset and 10 dp of
        // padding.
        val navigationBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val bottomInset = if (navigationBarBottom > 0.dp) navigationBarBottom else 20.dp
        // Matches the bottom button's height, which is 54 dp plus the inset passed to it.
        val bottomBarExtraHeight = 54.dp + bottomInset
        val contentBottomSpacerHeight = maxHeight * 0.2f
        val buttonNavBarPadding = if (navigationBarBottom > 0.dp) navigationBarBottom else 10.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            NavBar(
                title = title,
                rightButton = { CustomAddSaveText(::onSaveTap) },
                onBackClick = currentOnBack,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = ::onSaveTap,
            )
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                item(key = "form") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF))
                            .padding(bottom = 10.dp),
                    ) {
                        Text(
                            text = "设置${name}名称",
                            modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 5.dp),
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(15f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        CustomAddTextField(
                            value = itemState.itemName,
                            placeholder = "${name}名称",
                            maxLength = maxLen,
                            singleLine = true,
                            minHeight = 40,
                            onValueChange = { itemState = itemState.copy(itemName = it) },
                            modifier = Modifier
                                .fillMaxWidth(0.92f)
                                .padding(start = 15.dp),
                        )
                        Text(
                            text = "设置${name}默认备注",
                            modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 5.dp),
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(15f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        CustomAddTextField(
                            value = itemState.remarks,
                            placeholder = "${name}默认备注",
                            maxLength = 500,
                            singleLine = false,
                            minHeight = calcRemarksHeight(itemState.remarks),
                            onValueChange = { itemState = itemState.copy(remarks = it) },
                            modifier = Modifier
                                .fillMaxWidth(0.92f)
                                .padding(start = 15.dp),
                        )
                    }
                }
                item(key = "bottom-space") {
                    // Leaves room under the form equal to the overlaid bottom button plus a fifth
                    // of the available height, so the last field can scroll above the button.
                    Spacer(modifier = Modifier.height(bottomBarExtraHeight + contentBottomSpacerHeight))
                }
            }
        }
        // Declared after the Column inside the BoxWithConstraints, so it is drawn on top of the
        // list at the bottom edge.
        CustomAddBottomButton(
            bottomBarExtraHeight = bottomInset,
            bottomPadding = buttonNavBarPadding,
            onClick = ::onSaveTap,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun CustomAddSaveText(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 8.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
        )
    }
}

@Composable
private fun CustomAddTextField(
    value: String,
    placeholder: String,
    maxLength: Int,
    singleLine: Boolean,
    minHeight: Int,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val textColor = colorResource(R.color.color_000000)
    val hintColor = colorResource(R.color.color_A9A9A9)

    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = modifier
            .heightIn(min = minHeight.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 10.dp, vertical = if (singleLine) 0.dp else 7.5.dp),
        textStyle = TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(18f).sp,
        ),
        singleLine = singleLine,
        cursorBrush = SolidColor(textColor),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight.dp),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart
            ) {
                // The placeholder also shows for whitespace-only text, drawn beneath the inner
                // text field.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = hintColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                innerTextField()
            }
        },
    )
}

@Composable
private fun CustomAddBottomButton(
    bottomBarExtraHeight: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val borderColor = colorResource(R.color.color_DCDCDC)
    // Total height is 54 dp plus the given extra. The 6 dp top padding and bottomPadding shrink
    // the area in which the 42 dp pill is bottom-aligned.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(54.dp + bottomBarExtraHeight)
            .drawBehind {
                // Draws a half-dp top border across the full width, behind the row's content.
                drawLine(
                    color = borderColor,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.87f)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable { onClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "保存",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = colorResource(R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Confirmation applies only in edit mode, and only for these type names.
 */
private fun shouldConfirmModify(isAdd: Boolean, type: String): Boolean =
    !isAdd && type in setOf("customerSource", "carChannel", "carport", "kaipiao", "label", "daily", "car", "newCar")

/**
 * Name checks for these types reject any digit, through hasNumber.
 */
private fun requiresNoNumber(type: String): Boolean =
    type == "car" || type == "newCar" || type == "bookDetail"

/**
 * Char.isDigit also matches non-ASCII Unicode digits, not only 0 to 9.
 */
internal fun hasNumber(value: String): Boolean =
    value.any { it.isDigit() }

// Drops surrogate halves and symbol/emoji-like characters from the name.
internal fun sanitizeCustomName(value: String): String =
    value.filterNot { ch ->
        ch.code in 0xD800..0xDFFF ||
            (ch.code in 0x203C until 0x329A) ||
            (ch.code in 0x2122 until 0x2B56) ||
            ch.code == 0x303D ||
            ch.code == 0x00A9 ||
            ch.code == 0x00AE ||
            ch.code == 0x3030
    }.trim()

/**
 * Estimates rows by width units per line: each line counts at least one row, and a row holds 23
 * units. For example, a 50-letter line is 25 units, giving 2 rows, and an empty line adds 1, so 3
 * rows give 3*16+2*2+28=80.
 */
private fun calcRemarksHeight(content: String): Int {
    // A blank remark, or one short enough to yield 44, ends at the 60 dp floor.
    if (content.isBlank()) return 60
    var newHeight = 0
    content.split('\n').forEach { lineText ->
        var chineseNum = 0.0
        for (letter in lineText) {
            chineseNum += if (isChinese(letter)) 1.0 else 0.5
        }
        // An empty line still counts one row; otherwise the units are divided by 23 and rounded
        // up.
        newHeight += if (chineseNum == 0.0) 1 else ceil(chineseNum / 23.0).toInt()
    }
    // Each row adds 16, each gap between rows adds 2, and 28 covers padding; the result is never
    // below 60.
    return max(60, newHeight * 16 + max(0, newHeight - 1) * 2 + 28)
}

/**
 * Code points in this range count as one full unit in calcRemarksHeight; every other char,
 * including surrogate halves, counts half.
 */
private fun isChinese(c: Char): Boolean =
    c.code in 0x4E00 until 0x9FA6

// Route params may arrive nested under "param" or "data".
private fun unwrapRouteParams(map: Map<String, Any?>): Map<String, Any?> {
    val param = map.map("param")
    val data = map.map("data")
    // Top-level keys win, and nested maps are ignored if the outer map has any route key. For
    // example, {"param": {"type":"car"}} returns the inner map, while a map with the keys nowhere
    // is returned as is.
    return when {
        map.hasCustomAddRouteKeys() -> map
        param?.hasCustomAddRouteKeys() == true -> param
        data?.hasCustomAddRouteKeys() == true -> data
        else -> map
    }
}

/**
 * Any one of these keys is enough; their values are not checked.
 */
private fun Map<String, Any?>.hasCustomAddRouteKeys(): Boolean =
    containsKey("type") ||
        containsKey("book") ||
        containsKey("bookId") ||
        containsKey("item") ||
        containsKey("title") ||
        containsKey("name")

/**
 * Only bookId is read from the nested book; a missing or unparsable "book" gives a default
 * CustomBookData.
 */
private fun Map<String, Any?>.book(): CustomBookData {
    val raw = map("book") ?: return CustomBookData()
    return CustomBookData(
        bookId = raw.long("bookId"),
    )
}

/**
 * Missing fields become 0 or the empty string through long() and string().
 */
private fun Map<String, Any?>.toCustomFormItem(): CustomFormItem =
    CustomFormItem(
        id = long("id"),
        itemName = string("itemName"),
        remarks = string("remarks"),
    )

private fun Map<String, Any?>.responseCode(): Int =
    int("code", int("status"))

/**
 * An empty "msg" string does not fall through to "message"; it is returned and then replaced by
 * default via ifBlank.
 */
private fun Map<String, Any?>.responseMessage(default: String): String =
    string("msg", string("message", default)).ifBlank { default }

/**
 * Returns null when the key is missing or holds anything but a map, a JSONObject or a string that
 * parses as a JSON object.
 */
private fun Map<String, Any?>.map(key: String): Map<String, Any?>? =
    this[key].asMap()

// Accepts a map, a JSONObject or a JSON string.
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            // Nested JSONObject values are copied as they are and only converted when later read
            // through map().
            val result = LinkedHashMap<String, Any?>()
            // opt keeps JSONObject.NULL entries, which string() later treats as missing.
            keys().forEach { result[it] = opt(it) }
            result
        }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }

private fun Map<String, Any?>.string(key: String, default: String = ""): String =
    when (val value = this[key]) {
        // Numbers and booleans are stringified, e.g. 12 gives "12"; JSON null and other types give
        // the default.
        null, JSONObject.NULL -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }

/**
 * Numbers are truncated by toInt, so 3.9 gives 3, but the string "3.9" fails toIntOrNull and gives
 * the default; true and false map to 1 and 0.
 */
private fun Map<String, Any?>.int(key: String, default: Int = 0): Int =
    when (val value = this[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }

/**
 * Same coercion as int() but with Long, used for ids so values beyond the Int range are kept
 * whole.
 */
private fun Map<String, Any?>.long(key: String, default: Long = 0L): Long =
    when (val value = this[key]) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
