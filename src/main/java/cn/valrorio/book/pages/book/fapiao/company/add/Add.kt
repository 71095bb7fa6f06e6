/*
 * Shows a form for adding or editing a seller company's invoice details and posts it to the
 * server. Navigation params are parsed into an initial book id and company state, which seed
 * Compose state; each keystroke replaces that state through withField, and both the NavBar and the
 * bottom button call save. save validates the input, checks the user and book ids and posts on the
 * IO dispatcher. On success it stores the returned id, fires an event with the saved data and goes
 * back after a second. The helpers at the end turn loosely typed values, JSON strings and org.json
 * objects into plain maps, strings and longs.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private val companyAddLogger = Logger("FapiaoCompanyAdd")

private const val SAVE_COMPANY_API = "book/fapiao/uptCompany"

/**
 * Holds the page state and the save flow; CompanyAddContent only renders it and reports edits by
 * field key.
 */
@Composable
fun BookFapiaoCompanyAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so a new params map produces a new initial state; the LaunchedEffect below
    // then copies it into bookId and companyInfo, whose unkeyed remember calls would otherwise
    // keep their first values.
    val initialState = remember(params) { params.toCompanyAddInitialState() }
    val scope = rememberCoroutineScope()
    val bookId = remember { mutableLongStateOf(initialState.bookId) }
    val companyInfo = remember { mutableStateOf(initialState.info) }
    val saving = remember { mutableStateOf(false) }

    // Runs on first composition and again whenever initialState changes; such a change discards
    // any edits in progress.
    LaunchedEffect(initialState) {
        bookId.longValue = initialState.bookId
        companyInfo.value = initialState.info
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    fun save() {
        // Guards against double submission from the bar button, the bottom button or the
        // unsaved-changes prompt. The flag is set before the coroutine is launched.
        if (saving.value) return
        Uni.hideKeyboard()
        // A non-blank message means validation failed; it is shown as a toast and nothing is sent.
        val validationText = companyInfo.value.validationMessage()
        if (validationText.isNotBlank()) {
            Uni.showToast(validationText)
            return
        }
        val userId = getUserService().getUser().userId
        // Both ids must be positive; a book id of 0 is what asLong yields when params carry none
        // or an unparseable value.
        if (userId <= 0L || bookId.longValue <= 0L) {
            Uni.showFailToast("参数异常，请稍后重试")
            return
        }
        // The finally block below clears this whatever the outcome, including cancellation.
        saving.value = true
        scope.launch {
            Uni.showLoading("请稍后...")
            try {
                val request = SaveCompanyRequest(
                    userId = userId,
                    bookId = bookId.longValue,
                    info = companyInfo.value,
                )
                // The post runs off the main thread, and the coroutine resumes in the scope's
                // context for the UI calls that follow.
                val response = withContext(Dispatchers.IO) {
                    postUptCompany(request)
                }
                // Loading is hidden before the code check, so both the failure and the success
                // paths start without it.
                Uni.hideLoading()
                // responseCode reads code and falls back to status; a reply with neither gives 0
                // and counts as a failure, with msg or the default text shown.
                if (response.responseCode() != 200) {
                    Uni.showFailToast(response.responseMessage("保存失败"))
                    return@launch
                }
                // data may be a number or a numeric string, e.g. "57" gives 57; a missing or
                // unparseable value gives 0, and then the id already in the state is kept.
                val companyId = response["data"].asLong()
                val updatedInfo = if (companyId > 0L) {
                    companyInfo.value.copy(id = companyId)
                } else {
                    companyInfo.value
                }
                companyInfo.value = updatedInfo
                // Fires with the state that now carries the server id, so listeners get the same
                // data the page holds.
                EventUtil.fireSticky("fapiao.company.updated", updatedInfo.toEventMap())
                Uni.showSuccessToast("保存成功")
                // Waits one second after the success toast before calling onBack; the saving flag
                // stays set during the wait, so save cannot run again.
                delay(1000)
                onBack()
            } catch (error: CancellationException) {
                Uni.hideLoading()
                throw error
            } catch (error: Exception) {
                Uni.hideLoading()
                companyAddLogger.error("[FapiaoCompanyAdd] save failed", error.message ?: "unknown")
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                saving.value = false
            }
        }
    }

    // Every save entry point leads to the same save function, so its saving guard covers all of
    // them; edits replace the whole state with a copy from withField, keyed by the field names
    // used in the rows.
    CompanyAddContent(
        title = if (companyInfo.value.isEditing) "修改开票信息" else "新增开票信息",
        info = companyInfo.value,
        hasUnsavedChanges = rememberHasUnsavedChanges(
            snapshot = companyInfo.value,
            resetKey = initialState,
        ),
        onBack = onBack,
        onSave = ::save,
        onChange = { key, value -> companyInfo.value = companyInfo.value.withField(key, value) },
    )
}

/**
 * Alias entry point that forwards all arguments unchanged.
 */
@Composable
fun CashbookFapiaoCompanyAddAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookFapiaoCompanyAddAddPage(params, onBack, onNavigate)
}

/**
 * Stateless layout with the NavBar on top, a scrolling column of input rows in the middle and a
 * fixed bottom button; every callback goes back to the page.
 */
@Composable
private fun CompanyAddContent(
    title: String,
    info: AddCompanyInfoState,
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onChange: (String, String) -> Unit,
) {
    val scroll = rememberScrollState()
    // 背景灰色 #F0F0F0
    val mainBg = colorResource(R.color.color_F0F0F0)
    // 输入框白色 #FFFFFF
    val cardBg = colorResource(R.color.color_FFFFFF)
    val divider = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_000000)
    val hintColor = colorResource(R.color.color_8B8B8B)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    // 底部确定按钮背景 #C40000
    val confirmBg = colorResource(R.color.color_C40000)
    // 底部确定按钮字
    val confirmText = colorResource(R.color.color_save_text)

    Column(
        modifier = Modifier.fillMaxSize().background(mainBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both the right button and the save action of the unsaved-changes prompt call onSave.
        NavBar(
            title = title,
            rightText = "确定",
            confirmUnsavedChanges = hasUnsavedChanges,
            onBackClick = onBack,
            onRightClick = onSave,
            onSaveUnsavedChanges = onSave,
        )

        // weight(1f) gives this column the height left between the NavBar and the bottom button,
        // so only the rows scroll; imePadding adds bottom padding while the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(mainBg)
                .verticalScroll(scroll)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The first six rows take enabled from !isEditing, so when an existing company is
            // edited they are read-only and drawn in hintColor; only the address and phone rows
            // stay editable.
            CompanyInputRow(
                label = "卖方单位",
                placeholder = "填写单位",
                value = info.textOf("sName"),
                onValueChange = { onChange("sName", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            CompanyInputRow(
                label = "统一信用代码",
                placeholder = "填写统一信用代码",
                value = info.textOf("sCode"),
                onValueChange = { onChange("sCode", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            CompanyInputRow(
                label = "纳税人识别号",
                placeholder = "填写纳税号",
                value = info.textOf("sTaxno"),
                onValueChange = { onChange("sTaxno", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            CompanyInputRow(
                label = "开户银行、账号",
                placeholder = "填写银行、账号",
                value = info.textOf("sAccount"),
                onValueChange = { onChange("sAccount", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            // A non-blank tip adds a small second line under the label.
            CompanyInputRow(
                label = "电子税务局账号",
                placeholder = "填写电子税务局账号",
                value = info.textOf("swAccount"),
                tip = "数电票必填",
                onValueChange = { onChange("swAccount", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            CompanyInputRow(
                label = "电子税务局登录密码",
                placeholder = "填写电子税务局登录密码",
                value = info.textOf("swPassword"),
                tip = "数电票必填",
                onValueChange = { onChange("swPassword", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = !info.isEditing,
                disabledTextColor = hintColor,
            )

            // 修改时允许修改卖方地址
            CompanyInputRow(
                label = "卖方住址",
                placeholder = "填写住址",
                value = info.textOf("sAddress"),
                onValueChange = { onChange("sAddress", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = true,
                disabledTextColor = hintColor,
            )

            // 修改时允许修改卖方电话
            CompanyInputRow(
                label = "卖方电话",
                placeholder = "填写电话",
                value = info.textOf("sPhone"),
                onValueChange = { onChange("sPhone", it) },
                textColor = textColor,
                placeholderColor = placeholderColor,
                backgroundColor = cardBg,
                dividerColor = divider,
                enabled = true,
                disabledTextColor = hintColor,
                keyboardType = KeyboardType.Phone,
            )

            // Leaves 96dp of empty space below the last row inside the scroll area.
            Spacer(Modifier.height(96.dp))
        }

        // 底部确定按钮
        CompanyBottomAction(
            redColor = confirmBg,
            saveTextColor = confirmText,
            dividerColor = divider,
            onClick = onSave,
        )
    }
}

/**
 * Renders one 45dp row: the label on the left, a single-line, right-aligned field taking the
 * remaining width, an optional tip and a 0.5dp divider at the bottom.
 */
@Composable
private fun CompanyInputRow(
    label: String,
    placeholder: String,
    value: String,
    enabled: Boolean,
    textColor: Color,
    disabledTextColor: Color,
    placeholderColor: Color,
    backgroundColor: Color,
    dividerColor: Color,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    tip: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Column(
        modifier = modifier.fillMaxWidth().height(45.dp).background(backgroundColor),
    ) {
        // weight(1f) fills the row height above the divider, and the Box lets the tip overlay the
        // label row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // 转换为左右，右侧为文本输入框
            // 输入框样式：字号13，右对齐
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 左侧标签：字号14，单行省略
                Text(
                    text = label,
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(15.dp))
                // enabled is checked again in the callback, so edits reach onValueChange only
                // while the row is enabled.
                BasicTextField(
                    value = value,
                    onValueChange = { if (enabled) onValueChange(it) },
                    enabled = enabled,
                    textStyle = TextStyle(
                        color = if (enabled) textColor else disabledTextColor,
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        textAlign = TextAlign.End,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(textColor),
                    modifier = Modifier.weight(1f),
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                            // The placeholder is drawn only for empty text and sits under the
                            // inner field in the same end-aligned Box, so the cursor appears over
                            // it.
                            if (value.isEmpty()) {
                                Text(
                                    text = placeholder,
                                    color = placeholderColor,
                                    fontSize = getDisplayService().getFontSize(13f).sp,
                                    textAlign = TextAlign.End,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
            // The tip is placed 25dp from the top of the 45dp row, below the vertically centred
            // label, sized with getFontSize(10f).
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    color = placeholderColor,
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.TopStart).padding(start = 15.dp, top = 25.dp),
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Full-width pill button under a divider; navigationBarsPadding keeps it above the system
 * navigation bar.
 */
@Composable
private fun CompanyBottomAction(
    redColor: Color,
    saveTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A corner radius of 21dp is half of the 42dp height, which gives fully rounded ends.
            Box(
                modifier = Modifier.fillMaxWidth().height(42.dp)
                    .background(redColor, RoundedCornerShape(21.dp))
                    .clickable { onClick() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定",
                    color = saveTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Accepts params either wrapped under param (as a map, a JSONObject or a JSON string) or flat;
 * company data comes from company, else from info. Example: {param:
 * "{\"bookId\":\"8\",\"info\":{\"sName\":\"A\"}}"} yields bookId 8 and sName A. With neither
 * company nor info, the state is empty and bookId falls back to 0 when absent.
 */
private fun Map<String, Any?>.toCompanyAddInitialState(): CompanyAddInitialState {
    val param = this["param"].asRecord() ?: this
    val company = param["company"].asRecord() ?: param["info"].asRecord()
    return CompanyAddInitialState(
        bookId = param["bookId"].asLong(),
        info = company?.toAddCompanyInfoState() ?: AddCompanyInfoState(),
    )
}

/**
 * Missing fields become 0 or the empty string; an id of 0 is kept as is.
 */
private fun Map<String, Any?>.toAddCompanyInfoState(): AddCompanyInfoState {
    return AddCompanyInfoState(
        id = readField("id").asLong(),
        sName = readField("sName").asText(),
        sCode = readField("sCode").asText(),
        sTaxno = readField("sTaxno").asText(),
        sAddress = readField("sAddress").asText(),
        sAccount = readField("sAccount").asText(),
        sPhone = readField("sPhone").asText(),
        swAccount = readField("swAccount").asText(),
        swPassword = readField("swPassword").asText(),
    )
}

/**
 * Tries the plain name, then __name, then __ob_name; a key mapped to null falls through to the
 * next one, e.g. {sName: null, __sName: "B"} gives "B".
 */
private fun Map<String, Any?>.readField(name: String): Any? =
    this[name] ?: this["__$name"] ?: this["__ob_$name"]

/**
 * Map keys are converted with toString, so a key 1 becomes "1"; a string that is not valid JSON
 * object text yields null instead of throwing.
 */
private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMapValue()
    is String -> try {
        JSONObject(this).toMapValue()
    } catch (_: Throwable) {
        null
    }
    else -> null
}

/**
 * Numbers and booleans are stringified, e.g. 12 gives "12" and true gives "true"; maps, lists and
 * other types give the default.
 */
private fun Any?.asText(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Fractional numbers truncate, e.g. 3.9 gives 3; strings are trimmed first, so " 42 " gives 42 and
 * "4x" gives the default; true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Long -> this
    is Int -> toLong()
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * code wins when it is present and convertible; otherwise status serves as the default, e.g.
 * {status: "200"} gives 200 and an empty map gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int =
    (this["code"].asLong(this["status"].asLong())).toInt()

/**
 * A blank msg, such as "" or only spaces, also falls back to the default.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String =
    this["msg"].asText(defaultValue).ifBlank { defaultValue }

/**
 * Nested objects and arrays are converted recursively and JSONObject.NULL becomes null; the linked
 * map keeps the order that keys() returns.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * Presized to the array length; each element goes through the same conversion as object values.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = ArrayList<Any?>(length())
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * Shared by both converters; values other than JSON containers and NULL pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}
