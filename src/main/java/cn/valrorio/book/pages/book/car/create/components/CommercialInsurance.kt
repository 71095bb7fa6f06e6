/*
 * Renders the commercial-insurance row of the car bill form and keeps it in step with the shared
 * bill held by BillService, whose fields supply every default argument. Local state mirrors the
 * incoming values so edits show at once, while callbacks write them back to the bill and mark it
 * modified. Tapping the row opens a date picker, the policy icon opens a policy page that reports
 * back through a one-shot EventUtil listener, and the reminder toggle updates locally first and
 * then, for a saved bill, calls the server and rolls back if that fails. The private helpers below
 * parse and normalise the policy payload, route parameters and dates.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import java.util.Calendar

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route of the policy page; it is passed to onNavigate together with the parameter map built in
 * openInsurancePolicyPage.
 */
private const val COMMERCIAL_INSURANCE_ROUTE = "pages/book/car/insurance-policy/insurance-policy"
/**
 * Sentinel value for "no commercial insurance". It is offered as the extra option in the date
 * picker and is the only stored value kept as the picker's initial value.
 */
private const val NO_COMMERCIAL_INSURANCE = "无商业险"

/**
 * Every default argument is read from the BillService instance when the composable is called, so
 * callers can pass only the values they need to override. The permission flags are checked again
 * on each tap rather than being used to hide controls.
 */
@Composable
fun CommercialInsurance(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    commercialInsurance: String = service.bill.commercialInsurance,
    commercialInsurancePolicy: String = service.bill.commercialInsurancePolicy,
    billType: String = service.bill.billType,
    wholesaleFlag: Boolean = service.bill.wholesaleFlag,
    showTip: Boolean = service.bill.showTipBtn.commercialInsurance,
    showTipBtn: Boolean = true,
    bookId: Long = service.routeParams["bookId"].asCommercialInsuranceLong(bookService.bookId),
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.routeOverviewAuth(),
    target: Map<String, Any>? = service.targetParams(),
    closed: Boolean = service.bill.closed,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onCommercialInsuranceChange: (String) -> Unit = { service.bill.commercialInsurance = it },
    onCommercialInsurancePolicyChange: (String) -> Unit = { service.bill.commercialInsurancePolicy = it },
    onModifyTipStatus: (Boolean) -> Unit = { service.bill.showTipBtn = service.bill.showTipBtn.copy(commercialInsurance = !it) },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Keyed on the incoming parameter, so a new value from the parent recreates this state.
    // Between parent updates, the local copy lets the row show a choice immediately after the
    // picker confirms.
    var currentCommercialInsurance by remember(commercialInsurance) {
        mutableStateOf(commercialInsurance)
    }
    var currentCommercialInsurancePolicy by remember(commercialInsurancePolicy) {
        mutableStateOf(commercialInsurancePolicy)
    }
    var currentShowTip by remember(showTip) { mutableStateOf(showTip) }
    var showDatePicker by remember { mutableStateOf(false) }
    var tipStatusSubmitting by remember { mutableStateOf(false) }
    // Holds the event name and listener id of the policy-page callback that is still registered,
    // so that opening the page again can unregister the earlier listener first.
    var pendingPolicyCallback by remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(commercialInsurance) {
        currentCommercialInsurance = commercialInsurance
    }

    LaunchedEffect(commercialInsurancePolicy) {
        currentCommercialInsurancePolicy = commercialInsurancePolicy
    }

    LaunchedEffect(showTip) {
        currentShowTip = showTip
    }

    // All three flags must be true; otherwise onPermissionDenied runs and the picker stays closed.
    fun openDatePicker() {
        if (!canModifyBasicInfo || !canModifyInfo || !overviewAuth) {
            onPermissionDenied()
            return
        }
        showDatePicker = true
    }

    // Trims the picked value and ignores blanks. It also skips the write when both the local state
    // and the bill already hold that value, so re-confirming NO_COMMERCIAL_INSURANCE when it is
    // already stored does not mark the bill modified. If only the local copy matches, the bill is
    // still updated.
    fun applyCommercialInsurance(value: String) {
        val next = value.trim()
        if (
            next.isBlank() ||
            (currentCommercialInsurance == next && service.bill.commercialInsurance == next)
        ) {
            return
        }
        currentCommercialInsurance = next
        onCommercialInsuranceChange(next)
        service.markModified()
    }

    // Any listener left over from an earlier open is removed before a new one is registered. The
    // timestamp suffix makes each event name distinct from the previous one.
    fun openInsurancePolicyPage() {
        pendingPolicyCallback?.let { (event, id) -> EventUtil.off(event, id) }
        pendingPolicyCallback = null
        val callbackEvent = "car_create_commercial_policy_cb_${System.currentTimeMillis()}"
        var callbackId = ""
        // callbackId is assigned after EventUtil.on returns, and the lambda reads it only when the
        // event fires, so by then it holds the real id.
        callbackId = EventUtil.on(callbackEvent) { eventValue ->
            val nextValue = eventValue.commercialInsurancePolicyValue()
            currentCommercialInsurancePolicy = nextValue
            onCommercialInsurancePolicyChange(nextValue)
            // The bill is marked modified only while it is unsaved (billId zero or negative).
            if (service.bill.billId <= 0L) {
                service.markModified()
            }
            // The listener removes itself after its first event, so each page visit updates the
            // policy at most once.
            EventUtil.off(callbackEvent, callbackId)
            pendingPolicyCallback = null
        }
        pendingPolicyCallback = callbackEvent to callbackId
        val param = mutableMapOf<String, Any?>(
            "billId" to service.bill.billId,
            "bookId" to bookId,
            "type" to "商业险",
            "insurancePolicy" to currentCommercialInsurancePolicy,
            "modifyAuth" to canModifyBasicInfo,
            "event" to callbackEvent,
            "callbackId" to callbackEvent,
            "overviewAuth" to overviewAuth,
            "closed" to closed,
        )
        // The target key is added only when targetParams returned a map.
        target?.let { param["target"] = it }
        onNavigate(COMMERCIAL_INSURANCE_ROUTE, param)
    }

    // Updates optimistically. With the default callback, onModifyTipStatus(previousStatus) stores
    // !previousStatus, which equals targetStatus. For example, turning the reminder off (previous
    // true) calls onModifyTipStatus(true), and the bill field becomes false. The guard drops
    // repeat taps while a request is in flight and ignores requests for the state already shown.
    fun submitTipStatus(targetStatus: Boolean) {
        if (tipStatusSubmitting || targetStatus == currentShowTip) {
            return
        }

        val previousStatus = currentShowTip
        // Captured before markModified, so a failed request can clear the modified flag only when
        // the bill was clean beforehand.
        val previousModifyFlag = service.isModifyBill()
        currentShowTip = targetStatus
        onModifyTipStatus(previousStatus)
        service.markModified()
        Uni.showSuccessToast(if (targetStatus) "已开启" else "已关闭")

        val billId = service.bill.billId
        // For an unsaved bill the change stays local and is sent later with the bill, so no
        // request is made.
        if (billId <= 0L) {
            return
        }

        tipStatusSubmitting = true
        scope.launch {
            val success = service.modifyTipStatus(
                typeName = "商业险",
                tipState = if (targetStatus) "开启" else "关闭",
                itemName = currentCommercialInsurance,
            )
            // On failure, the UI and the bill field are reverted. onModifyTipStatus(targetStatus)
            // stores !targetStatus, which is the previous value. The guard is released in both
            // outcomes.
            if (!success) {
                currentShowTip = previousStatus
                onModifyTipStatus(targetStatus)
                if (!previousModifyFlag) {
                    service.clearModified()
                }
                Uni.showFailToast("设置失败")
            }
            tipStatusSubmitting = false
        }
    }

    // Turning the reminder on applies straight away. Turning it off first asks for confirmation in
    // a modal and submits only when the user confirms.
    fun toggleTip() {
        if (!canModifyBasicInfo || !canModifyInfo || !overviewAuth) {
            onPermissionDenied()
            return
        }
        if (tipStatusSubmitting) {
            return
        }

        if (!currentShowTip) {
            submitTipStatus(true)
            return
        }

        Uni.showModal(
            content = "确定关闭此车此项的提醒吗？（关闭之后账本成员首页将不再提醒此车此项）",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定关闭",
            success = { result ->
                if (result.confirm) {
                    submitTipStatus(false)
                }
            },
        )
    }

    // The sync hint applies to every bill type except the one compared here. The wholesale hint
    // takes precedence, and sell-car mode yields an empty hint, which the row then hides.
    val syncToShop = billType != "新车"
    val syncTip = if (wholesaleFlag) {
        "(批发必填项)"
    } else if (service.isSellCarMode()) {
        ""
    } else {
        "(同步店铺)"
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        CommercialInsuranceRow(
            value = currentCommercialInsurance,
            sync = syncToShop,
            tip = syncTip,
            isWholesale = wholesaleFlag,
            hasInsurancePolicy = hasCommercialInsurancePolicy(currentCommercialInsurancePolicy),
            showTip = currentShowTip,
            showTipBtn = showTipBtn,
            onRowClick = { openDatePicker() },
            onPolicyClick = { openInsurancePolicyPage() },
            onTipClick = { toggleTip() },
        )

        // Offers the years from the current year through ten years ahead, plus
        // NO_COMMERCIAL_INSURANCE as a filter option. onHide resets the flag, which removes the
        // picker from composition.
        if (showDatePicker) {
            val currentYear = currentCommercialInsuranceYear()
            DatePickerSingle(
                startYear = currentYear,
                endYear = currentCommercialInsuranceYear() + 10,
                value = resolveCommercialInsuranceInitialDate(currentCommercialInsurance),
                dateFormat = "yyyy-MM-dd",
                tip = "商业险",
                yearFilterOptions = listOf(NO_COMMERCIAL_INSURANCE),
                onConfirm = { result ->
                    applyCommercialInsurance(result.date)
                },
                onHide = {
                    showDatePicker = false
                },
            )
        }
    }
}

/**
 * Stateless row. The label, value and arrow form the base row, and the reminder toggle and policy
 * icon are overlaid on the same Box at a fixed offset.
 */
@Composable
private fun CommercialInsuranceRow(
    value: String,
    sync: Boolean,
    tip: String,
    isWholesale: Boolean,
    hasInsurancePolicy: Boolean,
    showTip: Boolean,
    showTipBtn: Boolean,
    onRowClick: () -> Unit,
    onPolicyClick: () -> Unit,
    onTipClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The hint turns red only when the value is blank on a wholesale bill; otherwise it uses the
    // grey colour.
    val syncTipColor = if (value.isNotBlank() || !isWholesale) R.color.color_C4C4C4 else R.color.color_C40000
    // A blank value shows a placeholder in grey at normal weight; a set value shows in black and
    // bold.
    val valueText = if (value.isBlank()) "请选择" else value
    val valueColor = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The pressed state drives the background colour in place of a ripple, which is turned off
        // by indication = null.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onRowClick,
                ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "商业险",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )

                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = displayService.getFontSize(41f).dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .width(130.dp)
                            .height(40.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = valueText,
                            color = colorResource(valueColor),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle,
                        )
                    }
                }

                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            // Drawn only when syncing applies and the hint is not empty, so sell-car mode and the
            // excluded bill type show no hint.
            if (sync && tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = colorResource(syncTipColor),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }

            // Overlaid rather than laid out inline, so these controls sit at a fixed position near
            // the label whatever length the value text has.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = 90.dp)
                    .heightIn(min = displayService.getFontSize(40f).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The column keeps its 50dp width even when the toggle is hidden, so the policy
                // icon stays in the same place.
                Column(
                    modifier = Modifier
                        .width(50.dp)
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .then(
                            if (value.isNotBlank() && showTipBtn) {
                                // Clickable only when a value is set and the toggle is allowed,
                                // which matches the condition for drawing it.
                                Modifier.clickable(onClick = onTipClick)
                            } else {
                                Modifier
                            },
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (value.isNotBlank() && showTipBtn) {
                        // toggle2 is shown while the reminder is on and toggle1 while it is off.
                        Image(
                            painter = painterResource(if (showTip) R.drawable.toggle2 else R.drawable.toggle1),
                            contentDescription = null,
                            modifier = Modifier
                                .width(30.dp)
                                .height(18.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Text(
                            text = "到期提醒",
                            modifier = Modifier.padding(top = 2.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(9f).sp,
                            style = createFormCompactTextStyle,
                        )
                    }
                }

                Spacer(modifier = Modifier.width(10.dp))

                // This is a separate interaction source, so pressing the policy icon does not
                // change the row's pressed background.
                val tipInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clickable(
                            interactionSource = tipInteractionSource,
                            indication = null,
                            onClick = onPolicyClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // tip_img2 is shown when hasCommercialInsurancePolicy finds content and
                    // tip_img1 otherwise.
                    Image(
                        painter = painterResource(
                            if (hasInsurancePolicy) R.drawable.tip_img2 else R.drawable.tip_img1,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }

        // A 0.5dp divider inset 15dp on both sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

/**
 * Slashes are normalised to dashes, but only the NO_COMMERCIAL_INSURANCE sentinel is kept. Any
 * stored date, as well as an empty value, opens the picker on today's date.
 */
private fun resolveCommercialInsuranceInitialDate(value: String): String {
    val text = value.trim().replace("/", "-")
    return if (text == NO_COMMERCIAL_INSURANCE) text else todayCommercialInsuranceDate()
}

/**
 * Calendar.MONTH is zero-based, hence the +1, and month and day are zero-padded. For example,
 * March gives MONTH 2, which becomes "03", and day 5 becomes "05".
 */
private fun todayCommercialInsuranceDate(): String {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = (calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    val day = calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "$year-$month-$day"
}

private fun currentCommercialInsuranceYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

/**
 * JSON text counts as a policy when its "value" is a non-empty array or a non-blank string. For
 * example, {"name":"img","value":[]} returns false. Text that is not JSON counts only if it is an
 * http or https URL.
 */
private fun hasCommercialInsurancePolicy(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) {
        return false
    }
    val json = runCatching { JSONObject(text) }.getOrNull() ?: return text.isHttpCommercialInsuranceUrl()
    return when (val jsonValue = json.opt("value")) {
        is JSONArray -> jsonValue.length() > 0
        is String -> jsonValue.trim().isNotBlank()
        else -> false
    }
}

/**
 * When the event payload can be read as a map, its "insurancePolicy" entry is used, falling back
 * to "value". Any other payload is normalised as it is.
 */
private fun Any?.commercialInsurancePolicyValue(): String {
    val map = asCommercialInsuranceMap()
    return if (map != null) {
        normalizeCommercialInsurancePolicy(map["insurancePolicy"] ?: map["value"])
    } else {
        normalizeCommercialInsurancePolicy(this)
    }
}

/**
 * Always returns a string and never null. Arrays and other collections are wrapped as
 * {"name":"img","value":[...]}, which is the shape hasCommercialInsurancePolicy inspects. Other
 * objects fall back to toString.
 */
private fun normalizeCommercialInsurancePolicy(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is JSONObject -> value.toString()
        is JSONArray -> JSONObject()
            .put("name", "img")
            .put("value", value)
            .toString()
        is Map<*, *> -> JSONObject(value).toString()
        is Collection<*> -> JSONObject()
            .put("name", "img")
            .put("value", JSONArray(value))
            .toString()
        else -> value.toString()
    }
}

/**
 * Map keys are turned into strings, with a null key becoming "". A JSONObject is copied into a
 * LinkedHashMap in the order its keys iterate. A string is parsed as JSON and yields null if
 * parsing fails. Any other value gives null.
 */
private fun Any?.asCommercialInsuranceMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { entry ->
            entry.key?.toString().orEmpty() to entry.value
        }
        is JSONObject -> {
            val next = linkedMapOf<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                next[key] = opt(key)
            }
            next
        }
        is String -> runCatching { JSONObject(this).asCommercialInsuranceMap() }.getOrNull()
        else -> null
    }
}

/**
 * Used for the bookId route parameter. Numbers are truncated with toLong; a string that does not
 * parse, or any other type, returns the given default, which for bookId is bookService.bookId.
 */
private fun Any?.asCommercialInsuranceLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        else -> default
    }
}

private fun String.isHttpCommercialInsuranceUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}
