/*
 * Renders an editable company invoice-information form and submits it. One MutableState of
 * InfoInvoiceInfo holds the whole form, and each text change, picker confirmation or method toggle
 * replaces it with a copy in which one field differs. The state starts from the optional "info"
 * route map, or from the current user's phone and nickname when that key is absent. A page-level
 * effect leaves at once when the key is present but unreadable. Both confirm buttons run onSubmit,
 * which validates fields in a fixed order, checks the user id and runs submitInvoiceInfo on the IO
 * dispatcher. On success it fires a sticky "invoice.info.updated" event and then calls the back
 * callback.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.constants.LocationData

/**
 * Shared accent colour: the selected radio label, the address field cursor and the submit button
 * background all use it.
 */
private val InvoiceInfoRed = Color(0xFFC40000)

/**
 * Text colour of the label on the submit button.
 */
private val InvoiceInfoWhite = Color(0xFFFFFFFF)

/**
 * The page keeps its edits in one remembered state; onBack serves three cases: the nav bar back
 * button, a bad "info" parameter and the end of a successful submit.
 */
@Composable
fun InvoiceInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // One controller serves both the province picker and the type picker; it is handed to the
    // LabelPicker placed last in the root Column.
    val pickerController = remember { LabelPickerController() }
    // Built once and reused, so the province list is not rebuilt on recomposition.
    val provinceItems = remember { buildProvinceOptions() }
    // The picker values are the strings "0" and "1"; openTypePicker parses the confirmed one back
    // into the Int type field.
    val typeItems = remember { listOf(PickerItem("小规模纳税人", "0"), PickerItem("一般纳税人", "1")) }
    val infoRaw = remember(params) { params["info"] }
    // Recomputed only when the params map changes; infoMap may be null, which is why the checks
    // below use isNullOrEmpty.
    val infoMap = remember(params) { infoRaw.asMap() }
    val hasInfoParam = remember(params) { params.containsKey("info") }
    // An "info" entry that is present but empty or unreadable is treated as a bad route.
    val infoParamInvalid = remember(params) { hasInfoParam && (infoMap == null || infoMap.isEmpty()) }
    // Keyed on params, so a new params map creates fresh state and drops any edits. With no usable
    // map the state starts from the defaults of InfoInvoiceInfo(), which the effect below then
    // fills from the user.
    val info = remember(params) {
        mutableStateOf(
            if (infoMap.isNullOrEmpty()) InfoInvoiceInfo() else InfoInvoiceInfo(infoMap)
        )
    }
    // Colours are read from resources on each composition; inputBg and pageBg share the same
    // resource.
    val pageBg = colorResource(R.color.color_F0F0F0)
    val rowBg = colorResource(R.color.color_FFFFFF)
    val inputBg = colorResource(R.color.color_F0F0F0)
    val textColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_8B8B8B)
    val lineColor = colorResource(R.color.color_DCDCDC)

    // Clears Compose focus only; clearFocusAndHideKeyboard also calls Uni.hideKeyboard.
    fun hideKeyboard() {
        focusManager.clearFocus()
    }

    // Keyed on Unit, so it runs once when the page first composes and not again when params
    // change. On a bad parameter it shows a fail toast, waits 300 ms so the toast can be seen,
    // calls onBack and skips the prefill.
    LaunchedEffect(Unit) {
        hideKeyboard()
        if (infoParamInvalid) {
            Uni.showFailToast("页面参数错误")
            delay(300)
            onBack()
            return@LaunchedEffect
        }
        // Prefill applies only when "info" is absent. The user's phone goes into both phone and
        // contactPhone, and the nickname into contactName; a valid "info" map is left untouched.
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
        // requireUnconsumed = false makes presses that child rows or text fields already consumed
        // still clear focus; awaitEachGesture repeats this for every new gesture.
        awaitEachGesture { awaitFirstDown(requireUnconsumed = false); hideKeyboard() }
    }) {
        // The right text and the bottom bar call the same onSubmit, so both paths run the same
        // validation and guard.
        NavBar(
            title = "企业信息",
            rightText = "确定",
            rightTextColor = textColor,
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { onSubmit(scope, focusManager, info, onBack) }
        )
        // weight(1f) gives this Box the height left between the NavBar and the LabelPicker; inside
        // it the scrolling form and the bottom-aligned button bar overlap.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .background(pageBg)
            ) {
                // Each row shows the current field and writes back through copy, so every
                // keystroke replaces the whole InfoInvoiceInfo and recomposes the form.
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

                // The account number row is the only one that asks for a number keyboard and
                // passes onlyDigits = true; it also passes 50 where most rows pass 100.
                InvoiceInputRow(
                    "开户账号",
                    info.value.bankNumber,
                    50,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    onlyDigits = true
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

                // A blank province shows "请选择" in the hint colour; a province set from the map or
                // the picker shows in the normal text colour.
                InvoiceSelectRow(
                    label = "纳税省份",
                    value = info.value.province.ifBlank { "请选择" },
                    placeholder = info.value.province.isBlank(),
                    primaryTextColor = textColor,
                    placeholderColor = hintColor,
                    cardBackground = rowBg,
                    dividerColor = lineColor,
                    onClick = { openProvincePicker(provinceItems, pickerController, focusManager, info) })

                // Any type other than 0 is displayed as "一般纳税人"; for example type 1, or an
                // unexpected 2, both show the second label.
                InvoiceSelectRow(
                    label = "企业资质",
                    value = if (info.value.type == 0) "小规模纳税人" else "一般纳税人",
                    placeholder = false,
                    primaryTextColor = textColor,
                    placeholderColor = hintColor,
                    cardBackground = rowBg,
                    dividerColor = lineColor,
                    onClick = { openTypePicker(pickerController, typeItems, focusManager, info) })

                // The phone row keeps the default keyboard and passes onlyDigits = false, unlike
                // the account number row.
                InvoiceInputRow(
                    "企业负责人联系人电话",
                    info.value.phone,
                    20,
                    textColor,
                    hintColor,
                    rowBg,
                    lineColor,
                    onlyDigits = false
                ) { info.value = info.value.copy(phone = it) }

                Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(pageBg))

                // The toggle decides which rows appear below and which fields canSubmit checks.
                InvoiceMethodRow(info.value.isUk, textColor, rowBg, lineColor) { info.value = info.value.copy(isUk = it) }

                // When isUk is false these rows leave the composition, but the values already
                // typed stay in state and show again if the toggle is switched back.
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

                    // This callback stores the address exactly as typed; the 255-character cap
                    // lives only in onAddressChange.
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

                // The 120 dp of trailing space lets the last rows scroll clear of the button bar
                // that overlays the bottom of the Box.
                Spacer(modifier = Modifier.height(120.dp))
            }

            // Aligned to the Box bottom and drawn after the scroll column, so it stays on top of
            // the form content.
            InvoiceSubmitButtonBar(
                cardBackground = rowBg,
                dividerColor = lineColor,
                modifier = Modifier.align(Alignment.BottomCenter),
                onSubmit = { onSubmit(scope, focusManager, info, onBack) }
            )
        }
        // Shows whatever the shared controller was last opened with.
        LabelPicker(controller = pickerController)
    }
}

// Invoice info page helpers: the province and type pickers, the field update handlers,
// input validation and submission.

// No-op callback.
private fun noOpCallback() = Unit

// Reads the current invoice info held by the page state.
private fun readInfo(state: MutableState<InfoInvoiceInfo>): InfoInvoiceInfo = state.value

// Writes new invoice info into the page state.
private fun writeInfo(state: MutableState<InfoInvoiceInfo>, value: InfoInvoiceInfo) {
    state.value = value
}

/**
 * Runs before a picker opens and before submit, so no text field keeps focus or a visible keyboard
 * behind the picker or the loading dialog.
 */
private fun clearFocusAndHideKeyboard(manager: FocusManager) {
    manager.clearFocus()
    Uni.hideKeyboard()
}

/**
 * Preselects the current province by exact label match; a blank or unknown province gives index -1
 * and the picker starts at 0.
 */
private fun openProvincePicker(
    list: List<PickerItem>,
    controller: LabelPickerController,
    focusManager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
) {
    clearFocusAndHideKeyboard(focusManager)
    val index = list.indexOfFirst { item -> item.label == readInfo(state).province }
    // On confirm the first selected index is used, or 0 if the result is empty; an index outside
    // the list leaves the province unchanged because getOrNull returns null.
    controller.open(
        LabelPickerOptions(
            data = list,
            value = listOf(if (index >= 0) index else 0),
            onConfirm = { result ->
                val current = result.index.firstOrNull()
                list.getOrNull(current ?: 0)?.let { item ->
                    writeInfo(state, readInfo(state).copy(province = item.label))
                }
            },
        ),
    )
}

/**
 * Preselects row 1 only when type is exactly 1; any other value, including unexpected ones, opens
 * on row 0.
 */
private fun openTypePicker(
    ref: LabelPickerController,
    list: List<PickerItem>,
    manager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
) {
    clearFocusAndHideKeyboard(manager)
    val index = if (readInfo(state).type == 1) 1 else 0
    ref.open(
        LabelPickerOptions(
            data = list,
            value = listOf(index),
            onConfirm = { result ->
                val value = result.index.firstOrNull() ?: 0
                val selected = list.getOrNull(value)
                writeInfo(
                    state,
                    readInfo(state).copy(type = selected?.value?.toIntOrNull() ?: 0),
                )
            },
        ),
    )
}

/**
 * Checks run in a fixed order and stop at the first failure, so only one toast shows per attempt.
 * Trimming makes whitespace-only input count as empty; for example a name of "  " gives "请填写企业名称"
 * and nothing after it is checked.
 */
private fun canSubmit(state: MutableState<InfoInvoiceInfo>): Boolean = when {
    readInfo(state).name.trim().isEmpty() -> {
        Uni.showToast("请填写企业名称")
        false
    }

    readInfo(state).taxNo.trim().isEmpty() -> {
        Uni.showToast("请填写企业税号")
        false
    }

    readInfo(state).bank.trim().isEmpty() -> {
        Uni.showToast("请填写开户银行")
        false
    }

    readInfo(state).bankNumber.trim().isEmpty() -> {
        Uni.showToast("请填写开户账号")
        false
    }

    readInfo(state).email.trim().isEmpty() -> {
        Uni.showToast("请填写企业对接人邮箱")
        false
    }

    readInfo(state).province.trim().isEmpty() -> {
        Uni.showToast("请选择纳税省份")
        false
    }

    readInfo(state).phone.trim().isEmpty() -> {
        Uni.showToast("请填写企业联系人电话")
        false
    }

    // The three receiver fields are required only when isUk is true. The phone is checked before
    // the name even though the name row is drawn first.
    readInfo(state).isUk && readInfo(state).contactPhone.trim().isEmpty() -> {
        Uni.showToast("请填写收货人电话")
        false
    }

    readInfo(state).isUk && readInfo(state).contactName.trim().isEmpty() -> {
        Uni.showToast("请填写收货人姓名")
        false
    }

    readInfo(state).isUk && readInfo(state).address.trim().isEmpty() -> {
        Uni.showToast("请填写接收开票宝硬件地址")
        false
    }

    else -> true
}

/**
 * The order matters. Focus is cleared first, then Uni.guardClick can end the call, then
 * validation, then the user id check, and only then does network work start.
 */
private fun onSubmit(
    scope: CoroutineScope,
    focusManager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
    onSaved: () -> Unit,
) {
    clearFocusAndHideKeyboard(focusManager)
    if (!Uni.guardClick(key = "invoice_info_submit")) return
    if (!canSubmit(state)) return

    // A non-positive runtime user id stops here with a toast, before any loading dialog or
    // request.
    val userId = getUserService().runtimeUserId
    if (userId <= 0L) {
        Uni.showToast("用户信息异常")
        return
    }

    // Runs in the page's remembered scope, which Compose cancels when the page leaves composition.
    scope.launch {
        Uni.showLoading(title = "请稍后")
        // submitInvoiceInfo runs off the main thread; the loading dialog is hidden once it
        // returns, on both success and failure.
        val result = withContext(Dispatchers.IO) {
            submitInvoiceInfo(state)
        }
        Uni.hideLoading()
        if (!result.success) {
            // A blank failure message falls back to "提交失败".
            Uni.showFailToast(result.message.ifBlank { "提交失败" })
            return@launch
        }

        // The event payload is built from the state as it is after the request, with the user id
        // read again at this point.
        EventUtil.fireSticky(
            "invoice.info.updated",
            readInfo(state).toApplyMap(getUserService().runtimeUserId),
        )
        Uni.showSuccessToast("提交成功")

        // The 1 s wait lets the success toast show before onSaved, which is the page's onBack,
        // closes the page.
        delay(1000)
        onSaved()
    }
}

/**
 * Another name for onSubmit with the same arguments.
 */
private fun onNavBarSubmit(scope: CoroutineScope, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>, onSaved: () -> Unit) = onSubmit(scope, focusManager, state, onSaved)

/**
 * Each change handler below replaces one field through copy and writes the whole object back.
 */
private fun onNameChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(name = v))
}

private fun onTaxNoChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(taxNo = v))
}

private fun onBankChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(bank = v))
}

private fun onBankNumberChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(bankNumber = v))
}

private fun onEmailChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(email = v))
}

/**
 * Forwards to openProvincePicker.
 */
private fun onProvinceClick(provinceItems: List<PickerItem>, pickerRef: LabelPickerController, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>) = openProvincePicker(provinceItems, pickerRef, focusManager, state)

/**
 * Forwards to openTypePicker; its argument order follows openTypePicker, with the controller
 * before the list.
 */
private fun onTypeClick(pickerRef: LabelPickerController, typeItems: List<PickerItem>, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>) = openTypePicker(pickerRef, typeItems, focusManager, state)

private fun onPhoneChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(phone = v))
}

private fun onIsUkChange(state: MutableState<InfoInvoiceInfo>, v: Boolean) {
    writeInfo(state, readInfo(state).copy(isUk = v))
}

private fun onContactNameChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(contactName = v))
}

private fun onContactPhoneChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    writeInfo(state, readInfo(state).copy(contactPhone = v))
}

private fun onAddressChange(state: MutableState<InfoInvoiceInfo>, v: String) {
    // Keeps at most 255 characters; for example a 300-character paste stores only the first 255.
    writeInfo(state, readInfo(state).copy(address = v.take(255)))
}

/**
 * Another name for onSubmit with the same arguments.
 */
private fun onFooterSubmit(scope: CoroutineScope, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>, onSaved: () -> Unit) = onSubmit(scope, focusManager, state, onSaved)

// InvoiceSelectRow composable of the invoice info screen. It draws a tappable row with a label
// on the left, a value with a trailing icon on the right, and a divider below it.
@Composable
private fun InvoiceSelectRow(
    label: String,
    value: String,
    placeholder: Boolean,
    primaryTextColor: Color,
    placeholderColor: Color,
    cardBackground: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // The click target covers the whole 48 dp row, divider included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(cardBackground)
            .clickable { onClick() }
    ) {
        // weight(1f) lets the label row take the row height left after the divider.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, color = primaryTextColor, fontSize = getDisplayService().getFontSize(14F).sp)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The value stays on one line and is cut with an ellipsis, so a long province name
                // cannot push the trailing icon out of the row.
                Text(
                    text = value,
                    color = if (placeholder) placeholderColor else primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon("\ueab5", 13F, primaryTextColor, modifier = Modifier.padding(start = 4.dp))
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

// The invoice method row lays out the invoice type choices and a divider.
@Composable
private fun InvoiceMethodRow(
    isUk: Boolean,
    primaryTextColor: Color,
    cardBackground: Color,
    dividerColor: Color,
    onSelect: (Boolean) -> Unit,
) {
    // At 56 dp this row is taller than the 48 dp rows around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(cardBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "开票方式",
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14.0f).sp,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two items act as one radio group: the first reports true and the second
                // false. Tapping the item that is already selected reports the same value again.
                InvoiceRadioItem(
                    text = "UKey开票",
                    selected = isUk,
                    primaryTextColor = primaryTextColor,
                    onClick = { onSelect(true) },
                    modifier = Modifier.padding(end = 15.dp),
                )
                InvoiceRadioItem(
                    text = "数电开票",
                    selected = !isUk,
                    primaryTextColor = primaryTextColor,
                    onClick = { onSelect(false) },
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}


/**
 * Shows a radio choice by swapping between two drawables; the selected label switches to the
 * accent colour.
 */
@Composable
private fun InvoiceRadioItem(
    text: String,
    selected: Boolean,
    primaryTextColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is marked decorative with a null contentDescription; the label text beside it
        // names the choice.
        Image(
            painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .size(17.dp)
        )
        Text(
            text = text,
            color = if (selected) InvoiceInfoRed else primaryTextColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * A fixed title row; it is shown only together with the address input when isUk is true.
 */
@Composable
private fun InvoiceAddressTitleRow(
    primaryTextColor: Color,
    cardBackground: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(cardBackground)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "接收开票宝硬件快递地址",
            color = primaryTextColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}


/**
 * A multi-line address box of fixed 95 dp height with rounded corners and the accent-coloured
 * cursor.
 */
@Composable
private fun InvoiceAddressInput(
	value: String,
	primaryTextColor: Color,
	placeholderColor: Color,
	cardBackground: Color,
	inputBackground: Color,
	dividerColor: Color,
	onValueChange: (String) -> Unit
) {
	Column(
		Modifier
			.fillMaxWidth()
			.background(cardBackground)
			.padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
		Arrangement.Top,
		Alignment.Start
	) {
		BasicTextField(
			value = value,
			onValueChange = onValueChange,
			modifier = Modifier
				.fillMaxWidth()
				.height(95.dp)
				.clip(RoundedCornerShape(4.dp))
				.background(inputBackground)
				.padding(8.dp),
			textStyle = TextStyle(
				color = primaryTextColor,
				fontSize = displayService.getFontSize(14f).sp
			),
			cursorBrush = SolidColor(InvoiceInfoRed),
			decorationBox = { innerTextField ->
				Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
					// The placeholder is drawn under innerTextField only while the value is empty,
					// so it vanishes on the first typed character.
					if (value.isEmpty()) {
						Text(
							text = "填写快递地址",
							color = placeholderColor,
							fontSize = displayService.getFontSize(14f).sp
						)
					}
					innerTextField()
				}
			}
		)

		HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
	}
}


/**
 * Bottom confirm bar with a divider along its top edge.
 */
@Composable
private fun InvoiceSubmitButtonBar(
    cardBackground: Color,
    dividerColor: Color,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit
) {
    Column(modifier = modifier.fillMaxWidth().background(cardBackground)) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        // navigationBarsPadding keeps the button above the system navigation bar on edge-to-edge
        // layouts.
        Box(
            modifier = Modifier.fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 30 dp corner radius rounds both ends of this 42 dp high button completely.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(InvoiceInfoRed)
                    .clickable(onClick = onSubmit),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "确定",
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    color = InvoiceInfoWhite
            )
        }
        }
    }
}

// Province labels without Taiwan, Hong Kong and Macau, plus a few extra cities appended if missing.
private fun buildProvinceOptions(): List<PickerItem> {
    // Labels are taken in LocationData order; the three excluded labels are removed and duplicates
    // keep their first position.
    val excluded = setOf("台湾", "香港", "澳门")
    val locationLabels = LocationData.items
        .map { it.label }
        .filter { it !in excluded }
        .distinct()
    // Each label serves as both the picker label and its value.
    val options = locationLabels.mapTo(mutableListOf()) { PickerItem(it, it) }
    val additional = listOf("大连", "宁波", "厦门", "青岛", "深圳")
    // The five cities are appended in this order, each only if LocationData did not already supply
    // that label, so none of them can appear twice.
    additional.forEach { label ->
        if (options.none { it.label == label }) {
            options.add(PickerItem(label, label))
        }
    }
    return options
}

/**
 * Assigns the new value to the state, as writeInfo does.
 */
private fun setInvoiceInfoState(
    infoState: MutableState<InfoInvoiceInfo>,
    value: InfoInvoiceInfo
) {
    infoState.value = value
}
