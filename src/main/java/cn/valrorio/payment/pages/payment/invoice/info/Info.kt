package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.InfoInvoiceInfo
import cn.valrorio.payment.models.asMap
import kotlinx.coroutines.delay

private val InvoiceInfoRed = Color(0xFFC40000)

private val InvoiceInfoWhite = Color(0xFFFFFFFF)

@Composable
fun InvoiceInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    val pickerController = remember { LabelPickerController() }
    val provinceItems = remember { buildProvinceOptions() }
    val typeItems = remember { listOf(PickerItem("小规模纳税人", "0"), PickerItem("一般纳税人", "1")) }
    // These values are keyed on params. A missing "info" key and a present but empty one are kept
    // apart: the first means a new entry, the second is the bad route.
    val infoRaw = remember(params) { params["info"] }
    val infoMap = remember(params) { infoRaw.asMap() }
    val hasInfoParam = remember(params) { params.containsKey("info") }
    // An "info" entry that is present but empty or unreadable is treated as a bad route.
    val infoParamInvalid = remember(params) { hasInfoParam && (infoMap == null || infoMap.isEmpty()) }
    // The state is rebuilt when params change, which drops any edits. A null or empty map starts
    // from the InfoInvoiceInfo defaults.
    val info = remember(params) {
        mutableStateOf(
            if (infoMap.isNullOrEmpty()) InfoInvoiceInfo() else InfoInvoiceInfo(infoMap)
        )
    }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val rowBg = colorResource(R.color.color_FFFFFF)
    val inputBg = colorResource(R.color.color_F0F0F0)
    val textColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_8B8B8B)
    val lineColor = colorResource(R.color.color_DCDCDC)

    fun hideKeyboard() {
        focusManager.clearFocus()
    }

    // Keyed on Unit, so this runs once per entry into the composition. A change to params later
    // does not run it again. On a bad "info" entry it shows the toast, waits 300 ms so the toast
    // can be seen, then leaves. The return skips the user prefill below.
    LaunchedEffect(Unit) {
        hideKeyboard()
        if (infoParamInvalid) {
            Uni.showFailToast("页面参数错误")
            delay(300)
            onBack()
            return@LaunchedEffect
        }
        // Prefill from the user only when no "info" was passed, so passed-in data is never
        // overwritten. The one user phone fills both phone fields.
        if (!hasInfoParam) {
            val u = userService.getUser()
            info.value = info.value.copy(
                phone = u.phone,
                contactPhone = u.phone,
                contactName = u.nickname,
            )
        }
    }

    // Any touch on the page dismisses the keyboard.
    Column(modifier = Modifier.fillMaxSize().customKeyboardPan().background(pageBg).pointerInput(focusManager) {
        // requireUnconsumed = false makes this fire even when a child, such as a text field, has
        // already consumed the down. The down is not consumed here, so children still get the
        // touch.
        awaitEachGesture { awaitFirstDown(requireUnconsumed = false); hideKeyboard() }
    }) {
        NavBar(
            title = "企业信息",
            confirmText = "确定",
            confirmTextColor = textColor,
            confirmTextSize = 16,
            onHomeClick = onBack,
            onDoneClick = { onNavBack(scope, focusManager, info, onBack) }
        )
        // weight(1f) gives this Box all the height left after the nav bar. The scrolling column
        // and the overlaid submit bar share that area.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .background(pageBg)
            ) {
                InvoiceInputRow(
                    "企业名称",
                    info.value.name,
                    100,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor
                ) {
                    info.value = info.value.copy(name = it)
                }

                InvoiceInputRow(
                    "企业税号",
                    info.value.taxNo,
                    100,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor
                ) { info.value = info.value.copy(taxNo = it) }

                InvoiceInputRow(
                    "开户银行",
                    info.value.bank,
                    100,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor
                ) { info.value = info.value.copy(bank = it) }

                InvoiceInputRow(
                    "开户账号",
                    info.value.bankNumber,
                    50,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    alphanumeric = true
                ) { info.value = info.value.copy(bankNumber = it) }

                InvoiceInputRow(
                    "企业对接人邮箱",
                    info.value.email,
                    100,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                ) { info.value = info.value.copy(email = it) }

                InvoiceSelectRow(
                    title = "纳税省份",
                    value = info.value.province.ifBlank { "请选择" },
                    valueIsDefault = info.value.province.isBlank(),
                    textColor = textColor,
                    hintColor = hintColor,
                    rowBg = rowBg,
                    lineColor = lineColor,
                    onClick = { onProvinceSelect(provinceItems, pickerController, focusManager, info) })

                InvoiceSelectRow(
                    title = "企业资质",
                    value = if (info.value.type == 0) "小规模纳税人" else "一般纳税人",
                    valueIsDefault = false,
                    textColor = textColor,
                    hintColor = hintColor,
                    rowBg = rowBg,
                    lineColor = lineColor,
                    onClick = { onTypeSelect(pickerController, typeItems, focusManager, info) })

                InvoiceInputRow(
                    "企业负责人联系人电话",
                    info.value.phone,
                    20,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor,
                    numeric = false
                ) { info.value = info.value.copy(phone = it) }

                // This 1 dp strip in the page colour acts as a divider before the method row.
                Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(pageBg))

                InvoiceMethodRow(info.value.isUk, textColor, rowBg, lineColor) { info.value = info.value.copy(isUk = it) }

                // Receiver fields appear only when isUk is true. Values typed here stay in the
                // state after isUk is turned off.
                if (info.value.isUk) {
                    InvoiceInputRow(
                        "开票宝硬件收货人姓名",
                        info.value.contactName,
                        20,
                        textColor,
                        hintColor,
                        rowBg,
                        lineColor
                    ) { info.value = info.value.copy(contactName = it) }

                    InvoiceInputRow(
                        "开票宝硬件收货人电话",
                        info.value.contactPhone,
                        20,
                        textColor,
                        hintColor,
                        rowBg,
                        lineColor
                    ) { info.value = info.value.copy(contactPhone = it) }

                    InvoiceAddressTitleRow(textColor, rowBg)

                    InvoiceAddressInput(
                        info.value.address,
                        textColor,
                        hintColor,
                        rowBg,
                        inputBg,
                        lineColor
                    ) {
                        info.value = info.value.copy(address = it)
                    }
                }

                // The submit bar is overlaid on the bottom of the Box, so this trailing space lets
                // the last row scroll clear of it.
                Spacer(modifier = Modifier.height(120.dp))
            }

            InvoiceSubmitButtonBar(
                rowBg = rowBg,
                lineColor = lineColor,
                modifier = Modifier.align(Alignment.BottomCenter),
                onSubmit = { onSubmit(scope, focusManager, info, onBack) }
            )
        }
        LabelPicker(controller = pickerController)
    }
}
