package cn.valrorio.book.pages.book.car.zhongyunchuang

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.ZhongyunchuangInfo
import cn.valrorio.common.models.ZhongyunchuangUploadPerson
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val API_MODIFY_ZHONGYUNCHUANG = "bill/modify/zhongyunchuang"
private const val ROUTE_LINK = "pages/book/car/zhongyunchuang/link/link"

@Composable
fun ZhongyunchuangEntryRow(
    info: ZhongyunchuangInfo,
    onClick: () -> Unit,
) {
    ZhongyunchuangValueRow(
        title = "拍卖公司项目",
        value = info.uploadPerson.name,
        placeholder = "请输入",
        showArrow = true,
        onClick = onClick
    )
}

@Composable
fun ZhongyunchuangPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val billService = remember { BillService.getInstance() }
    val billId = remember(params) { asLong(params["billId"], billService.bill.billId) }
    val bookId = remember(params) { asLong(params["bookId"], bookService.bookId) }
    val callbackId = remember(params, billId) {
        asString(params["callbackId"]).ifBlank { "zhongyunchuang.form.$bookId.$billId" }
    }
    val callbackLink = remember(callbackId) { "$callbackId.link" }
    val canModify = remember(params) {
        asBoolean(params["canModifyBasicInfo"], true) && asBoolean(params["canModifyInfo"], true)
    }
    val pickerController = remember { LabelPickerController() }
    val datePickerController = remember { DatePickerController() }
    var info by remember(params) {
        mutableStateOf((toZhongyunchuangInfo(params["zhongyunchuang"]) ?: billService.bill.zhongyunchuang).copy())
    }
    var contacts by remember { mutableStateOf<List<ZhongyunchuangContact>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)

    LaunchedEffect(bookId) {
        contacts = withContext(Dispatchers.IO) { loadZhongyunchuangContacts(bookId) }
        if (info.uploadPerson.userId <= 0L) {
            val runtimeUserId = userService.runtimeUserId
            val contact = contacts.firstOrNull { it.userId == runtimeUserId }
            info = info.copy(
                uploadPerson = ZhongyunchuangUploadPerson(
                    userId = runtimeUserId,
                    name = contact?.name ?: userService.user.nickname,
                    portrait = contact?.portrait ?: userService.user.portraitUrl
                ),
                uploadDate = info.uploadDate.ifBlank { LocalDate.now().toString() }
            )
        }
    }

    DisposableEffect(callbackLink) {
        val subscription = EventUtil.on(callbackLink) { data ->
            info = info.copy(link = asString(data).ifBlank { asString(asMap(data)?.get("link")) })
        }
        onDispose {
            EventUtil.off(callbackLink, subscription)
        }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(info, false, listOf(bookId, billId))
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-zhongyunchuang"),
        blocked = hasUnsavedChanges,
        reason = "拍卖公司项目编辑中"
    )

    fun updateInfo(next: ZhongyunchuangInfo) {
        if (!canModify) {
            Uni.showToast("您暂无权限修改")
            return
        }
        info = next
    }

    fun openPersonPicker() {
        if (!canModify) return
        if (contacts.isEmpty()) {
            Uni.showToast("暂无可选成员")
            return
        }
        val selectedIndex = contacts.indexOfFirst { it.userId == info.uploadPerson.userId }.coerceAtLeast(0)
        pickerController.open(
            LabelPickerOptions(
                data = contacts.map { PickerItem(label = it.name, value = it.userId.toString()) },
                value = listOf(selectedIndex),
                onConfirm = { result ->
                    val userId = asLong(result.value.firstOrNull())
                    contacts.firstOrNull { it.userId == userId }?.let { contact ->
                        updateInfo(
                            info.copy(
                                uploadPerson = ZhongyunchuangUploadPerson(
                                    userId = contact.userId,
                                    name = contact.name,
                                    portrait = contact.portrait
                                )
                            )
                        )
                    }
                }
            )
        )
    }

    fun openDatePicker() {
        if (!canModify) return
        val selectedDate = info.uploadDate.ifBlank { LocalDate.now().toString() }
        datePickerController.open(
            DatePickerOptions(
                mode = DatePickerMode.YEAR_MONTH_DAY,
                value = selectedDate,
                start = "1999-01-01",
                end = "${LocalDate.now().year + 5}-12-31",
                onConfirm = { result ->
                    updateInfo(info.copy(uploadDate = result.label.ifBlank { result.value.joinToString("-") }))
                }
            )
        )
    }

    fun openSkylightPicker() {
        if (!canModify) return
        val values = listOf("无天窗", "小天窗", "大天窗")
        val selectedIndex = values.indexOf(info.skylightType).coerceAtLeast(0)
        pickerController.open(
            LabelPickerOptions(
                data = values.map { PickerItem(label = it, value = it) },
                value = listOf(selectedIndex),
                onConfirm = { result -> updateInfo(info.copy(skylightType = result.label)) }
            )
        )
    }

    fun saveInfo() {
        if (saving || !canModify) {
            if (!canModify) Uni.showToast("您暂无权限修改")
            return
        }
        val normalized = info.withDefaults()
        info = normalized
        billService.bill.zhongyunchuang = normalized
        billService.markModified()
        if (billId <= 0L) {
            EventUtil.fire(callbackId, normalized.toPayload())
            currentOnBack()
            return
        }
        saving = true
        scope.launch {
            Uni.showLoading("正在保存")
            runCatching {
                withContext(Dispatchers.IO) { saveZhongyunchuang(bookId, billId, normalized) }
            }.onSuccess { response ->
                Uni.hideLoading()
                saving = false
                if (response.responseCode() == 200) {
                    EventUtil.fire(callbackId, normalized.toPayload())
                    Uni.showSuccessToast("保存成功")
                    currentOnBack()
                } else {
                    Uni.showFailToast(response.responseMessage("保存失败"))
                }
            }.onFailure {
                Uni.hideLoading()
                saving = false
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "拍卖公司项目",
            onBackClick = currentOnBack,
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = { saveInfo() },
            rightButton = {
                Text(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable(enabled = !saving, onClick = { saveInfo() }),
                    text = if (billId <= 0L) "确定" else "保存",
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            ZhongyunchuangValueRow("后台资料上传人", info.uploadPerson.name, "请选择", true, ::openPersonPicker)
            ZhongyunchuangInputRow("标的物编号", info.number, { updateInfo(info.copy(number = it)) })
            ZhongyunchuangValueRow(
                title = "标的物域名链接",
                value = info.link,
                placeholder = "请输入",
                showArrow = true,
                onClick = {
                    currentOnNavigate(
                        ROUTE_LINK,
                        mapOf(
                            "link" to info.link,
                            "callbackId" to callbackLink,
                            "billId" to billId,
                            "bookId" to bookId
                        )
                    )
                }
            )
            ZhongyunchuangInputRow("标的物品类", info.type, { updateInfo(info.copy(type = it)) })
            ZhongyunchuangValueRow("标的物上传时间", info.uploadDate, "请选择", true, ::openDatePicker)
            ZhongyunchuangInputRow("委托方组织名称", info.organize, { updateInfo(info.copy(organize = it)) })
            ZhongyunchuangInputRow("委托方姓名", info.client, { updateInfo(info.copy(client = it)) })
            ZhongyunchuangInputRow("委托方联系方式", info.clientPhone, { updateInfo(info.copy(clientPhone = it.take(30))) }, KeyboardType.Phone)
            ZhongyunchuangInputRow("操盘方式", info.stockOperation, { updateInfo(info.copy(stockOperation = it)) })
            ZhongyunchuangValueRow("天窗类型", info.skylightType, "请选择", true, ::openSkylightPicker)
            ZhongyunchuangInputRow("标的物期待价", info.price, { updateInfo(info.copy(price = it.filterPriceInput())) }, KeyboardType.Decimal, "万元")
            ZhongyunchuangRemarks(info.remarks, canModify) { updateInfo(info.copy(remarks = it.take(1000))) }
            Spacer(modifier = Modifier.height(100.dp))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .navigationBarsPadding()
                .padding(horizontal = 15.dp, vertical = 8.dp)
        ) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(colorResource(R.color.color_C40000), RoundedCornerShape(21.dp))
                    .clickable(enabled = !saving, onClick = ::saveInfo)
                    .padding(top = 10.dp),
                text = when {
                    saving -> "保存中..."
                    billId <= 0L -> "确定"
                    else -> "保存"
                },
                color = Color.White,
                textAlign = TextAlign.Center,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        LabelPicker(pickerController)
        LabelDatePicker(datePickerController)
    }
}

@Composable
private fun ZhongyunchuangInputRow(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    suffix: String = ""
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            decorationBox = { innerTextField ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        if (value.isBlank()) {
                            Text(
                                text = "请输入",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(14f).sp
                            )
                        }
                        innerTextField()
                    }
                    if (suffix.isNotBlank()) {
                        Text(
                            text = suffix,
                            modifier = Modifier.padding(start = 4.dp),
                            fontSize = displayService.getFontSize(14f).sp
                        )
                    }
                }
            }
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ZhongyunchuangValueRow(
    title: String,
    value: String,
    placeholder: String,
    showArrow: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp
        )
        Text(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            text = value.ifBlank { placeholder },
            color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (showArrow) {
            Icon(symbol = "\ueac3", iconSize = 13f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 6.dp))
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ZhongyunchuangRemarks(value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(15.dp)
    ) {
        Text(
            text = "经理检查备注",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            enabled = enabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                        .padding(10.dp)
                ) {
                    if (value.isBlank()) {
                        Text(
                            text = "填写经理检查备注",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(14f).sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

private fun ZhongyunchuangInfo.withDefaults(): ZhongyunchuangInfo {
    if (uploadPerson.userId > 0L && uploadDate.isNotBlank()) return this
    val person = if (uploadPerson.userId > 0L) {
        uploadPerson
    } else {
        ZhongyunchuangUploadPerson(
            userId = userService.runtimeUserId,
            name = userService.user.nickname,
            portrait = userService.user.portraitUrl
        )
    }
    return copy(uploadPerson = person, uploadDate = uploadDate.ifBlank { LocalDate.now().toString() })
}

internal fun ZhongyunchuangInfo.toPayload(): Map<String, Any?> = mapOf(
    "uploadPerson" to mapOf(
        "userId" to uploadPerson.userId,
        "name" to uploadPerson.name,
        "portrait" to uploadPerson.portrait
    ),
    "uploadDate" to uploadDate,
    "number" to number,
    "link" to link,
    "type" to type,
    "organize" to organize,
    "client" to client,
    "clientPhone" to clientPhone,
    "stockOperation" to stockOperation,
    "skylightType" to skylightType,
    "price" to price,
    "remarks" to remarks
)

private fun toZhongyunchuangInfo(value: Any?): ZhongyunchuangInfo? {
    if (value is ZhongyunchuangInfo) return value.copy()
    val map = asMap(value) ?: return null
    val person = asMap(map["uploadPerson"]) ?: emptyMap()
    return ZhongyunchuangInfo(
        ZhongyunchuangUploadPerson(
            asLong(person["userId"]),
            asString(person["name"]),
            asString(person["portrait"])
        ),
        asString(map["uploadDate"]),
        asString(map["number"]),
        asString(map["link"]),
        asString(map["type"]),
        asString(map["organize"]),
        asString(map["client"]),
        asString(map["clientPhone"]),
        asString(map["stockOperation"]),
        asString(map["skylightType"]),
        asString(map["price"]),
        asString(map["remarks"])
    )
}

// Keeps digits and one decimal point; without a point at most 8 characters, with one at most 2 decimals.
private fun String.filterPriceInput(): String {
    val raw = filter { it.isDigit() || it == '.' }
    val dotIndex = raw.indexOf('.')
    if (dotIndex < 0) return raw.take(8)
    return raw.take(dotIndex + 1) + raw.drop(dotIndex + 1).replace(".", "").take(2)
}

private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"]))

private fun Map<String, Any?>.responseMessage(default: String): String = asString(this["msg"], default)

private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
    else -> null
}

private fun asString(value: Any?, default: String = ""): String = when (value) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: default
    else -> default
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> setOf("true", "1", "yes", "y", "是").contains(value.trim().lowercase())
    else -> default
}
