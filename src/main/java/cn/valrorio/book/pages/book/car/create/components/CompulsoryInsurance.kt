/*
 * Renders one form row for the compulsory insurance date, with an expiry-reminder toggle and a
 * policy icon, and handles picking the date, switching the reminder and opening the policy page.
 * By default every input is read from the `BillService` singleton's bill, and every change
 * callback writes back into that same bill. Local state mirrors the incoming values so that edits
 * show at once. The reminder switch changes the screen first, then asks the server, and reverts on
 * failure. The policy page reports back through a one-time `EventUtil` listener, and the private
 * helpers turn whatever it sends into a JSON string.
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
 * Route handed to `onNavigate` when the policy icon is tapped.
 */
private const val COMPULSORY_INSURANCE_ROUTE = "pages/book/car/insurance-policy/insurance-policy"
/**
 * Sentinel value that the picker receives as a year filter option and that
 * `resolveCompulsoryInsuranceInitialDate` returns unchanged.
 */
private const val NO_COMPULSORY_INSURANCE = "无交强险"

/**
 * `bookId` defaults to the route's "bookId" converted to a Long, and falls back to
 * `bookService.bookId` when that entry is missing or not an integer. The `onModifyTipStatus`
 * default stores the negation of its argument, so callers pass the state being left.
 */
@Composable
fun CompulsoryInsurance(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    compulsoryInsurance: String = billService.bill.compulsoryInsurance,
    compulsoryInsurancePolicy: String = billService.bill.compulsoryInsurancePolicy,
    billType: String = billService.bill.billType,
    wholesaleFlag: Boolean = billService.bill.wholesaleFlag,
    showTip: Boolean = billService.bill.showTipBtn.compulsoryInsurance,
    showTipBtn: Boolean = true,
    bookId: Long = billService.routeParams["bookId"].asCompulsoryInsuranceLong(
        bookService.bookId
    ),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    target: Map<String, Any>? = billService.targetParams(),
    closed: Boolean = billService.bill.closed,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onCompulsoryInsuranceChange: (String) -> Unit = { billService.bill.compulsoryInsurance = it },
    onCompulsoryInsurancePolicyChange: (String) -> Unit = { billService.bill.compulsoryInsurancePolicy = it },
    onModifyTipStatus: (Boolean) -> Unit = {
        billService.bill.showTipBtn = billService.bill.showTipBtn.copy(compulsoryInsurance = !it)
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // Each mirror is keyed on its input: a new incoming value rebuilds the state, while local
    // edits still show before the caller recomposes.
    var selected by remember(compulsoryInsurance) { mutableStateOf(compulsoryInsurance) }
    var currentPolicy by remember(compulsoryInsurancePolicy) { mutableStateOf(compulsoryInsurancePolicy) }
    var currentShowTip by remember(showTip) { mutableStateOf(showTip) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Blocks a second reminder request while one is still in flight; it is cleared after the
    // request finishes, whether it succeeds or fails.
    var tipStatusSubmitting by remember { mutableStateOf(false) }
    // Event name and listener id of the last policy listener that was registered, kept so that
    // reopening the page can remove the older listener.
    var pendingPolicyCallback by remember { mutableStateOf<Pair<String, String>?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Bills of every type other than "新车" count as synced, and only synced rows show the tip
    // label.
    val isSync = billType != "新车"
    // The row is disabled when any one of the three permissions is false.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // Wholesale wins over sell-car mode, so a wholesale bill in sell mode still gets "(批发必填项)".
    val tip = when {
        wholesaleFlag -> "(批发必填项)"
        billService.isSellCarMode() -> ""
        else -> "(同步店铺)"
    }

    // Copies the incoming value into the local mirror again each time it changes.
    LaunchedEffect(compulsoryInsurance) {
        selected = compulsoryInsurance
    }
    LaunchedEffect(compulsoryInsurancePolicy) {
        currentPolicy = compulsoryInsurancePolicy
    }
    LaunchedEffect(showTip) {
        currentShowTip = showTip
    }

    // Trims the input and ignores blank input. It returns early only when both the local value and
    // the bill already hold the target, so picking the same date again does not mark the bill as
    // modified.
    fun applyCompulsoryInsurance(value: String) {
        val target = value.trim()
        if (target.isBlank() || (selected == target && billService.bill.compulsoryInsurance == target)) return
        selected = target
        onCompulsoryInsuranceChange(target)
        billService.markModified()
    }

    // Changes the screen before asking the server. It passes `previousShowTip`, so the default
    // callback stores `!previous`: for example, a previous value of true stores false. The success
    // toast appears before any server reply.
    fun submitTipStatus(targetStatus: Boolean) {
        if (tipStatusSubmitting || targetStatus == currentShowTip) return
        val previousShowTip = currentShowTip
        // Read before `markModified` so that a rollback can clear the flag only if the bill was
        // unmodified to begin with.
        val wasModifyBill = billService.isModifyBill()
        currentShowTip = targetStatus
        onModifyTipStatus(previousShowTip)
        billService.markModified()
        Uni.showSuccessToast(if (targetStatus) "已开启" else "已关闭")
        // An unsaved bill (billId <= 0) keeps the change locally and sends no request.
        if (billService.bill.billId <= 0) return
        tipStatusSubmitting = true
        coroutineScope.launch {
            // Sends the new state together with the currently selected date.
            val result = billService.modifyTipStatus(
                "交强险",
                if (targetStatus) "开启" else "关闭",
                selected
            )
            // On failure this reverts the local state and calls the callback with `targetStatus`,
            // which by default stores `!targetStatus`, the original value.
            if (!result) {
                currentShowTip = previousShowTip
                onModifyTipStatus(targetStatus)
                if (!wasModifyBill) {
                    billService.clearModified()
                }
                Uni.showFailToast("设置失败")
            }
            tipStatusSubmitting = false
        }
    }

    // Removes any earlier listener first, so at most one policy listener from this row stays
    // registered. The timestamp suffix makes each event name different from the last.
    fun openInsurancePolicyPage() {
        pendingPolicyCallback?.let { (pendingEvent, pendingId) -> EventUtil.off(pendingEvent, pendingId) }
        pendingPolicyCallback = null
        val event = "car_create_compulsory_policy_cb_${System.currentTimeMillis()}"
        // Declared before the listener so the lambda can unregister itself using the id that
        // `EventUtil.on` returns.
        var callbackId = ""
        // The policy page reports its result once through this event, then the listener removes itself.
        callbackId = EventUtil.on(event) { value ->
            val policyValue = value.compulsoryInsurancePolicyValue()
            currentPolicy = policyValue
            onCompulsoryInsurancePolicyChange(policyValue)
            // Only unsaved bills are flagged as modified here.
            if (billService.bill.billId <= 0) {
                billService.markModified()
            }
            EventUtil.off(event, callbackId)
            pendingPolicyCallback = null
        }
        // Recorded so that the next call can unregister this listener if the page never reported
        // back.
        pendingPolicyCallback = event to callbackId
        // Parameters for the policy page. "target" is added only when the caller supplied one.
        val params = mutableMapOf<String, Any>(
            "billId" to billService.bill.billId,
            "bookId" to bookId,
            "type" to "交强险",
            "insurancePolicy" to currentPolicy,
            "modifyAuth" to canModifyBasicInfo,
            "event" to event,
            "callbackId" to event,
            "overviewAuth" to overviewAuth,
            "closed" to closed
        )
        if (target != null) {
            params["target"] = target
        }
        onNavigate(COMPULSORY_INSURANCE_ROUTE, params)
    }

    // The date picker opens only when editing is allowed; otherwise the permission callback runs.
    fun denyOrOpenPicker() {
        if (disabled) {
            onPermissionDenied()
            return
        }
        showDatePicker = true
    }

    // Turning the reminder on happens at once. Turning it off first needs confirmation in a modal.
    // The in-flight check runs here before the modal and again inside `submitTipStatus` after
    // confirmation.
    fun toggleTip() {
        if (disabled) {
            onPermissionDenied()
            return
        }
        if (tipStatusSubmitting) return
        if (!currentShowTip) {
            submitTipStatus(true)
            return
        }
        Uni.showModal(
            content = "确定关闭此车此项的提醒吗？（关闭之后账本成员首页将不再提醒此车此项）",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定关闭",
            success = { res ->
                if (res.confirm) {
                    submitTipStatus(false)
                }
            }
        )
    }

    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The policy icon state comes from `currentPolicy`, so a result from the policy page
        // updates it without waiting for the caller.
        CompulsoryInsuranceRow(
            value = selected,
            sync = isSync,
            tip = tip,
            isWholesale = wholesaleFlag,
            hasInsurancePolicy = hasCompulsoryInsurancePolicy(currentPolicy),
            showTip = currentShowTip,
            showTipBtn = showTipBtn,
            onRowClick = ::denyOrOpenPicker,
            onPolicyClick = ::openInsurancePolicyPage,
            onTipClick = ::toggleTip
        )

        if (showDatePicker) {
            // The picker covers the current year Y through Y+10.
            val currentYear = currentCompulsoryInsuranceYear()
            // The picker starts at the saved value, or at today when nothing is saved. On confirm
            // it closes and then applies the chosen date through `applyCompulsoryInsurance`.
            DatePickerSingle(
                startYear = currentYear,
                endYear = currentCompulsoryInsuranceYear() + 10,
                value = resolveCompulsoryInsuranceInitialDate(selected),
                dateFormat = "yyyy-MM-dd",
                tip = "交强险",
                yearFilterOptions = listOf(NO_COMPULSORY_INSURANCE),
                onConfirm = { result ->
                    showDatePicker = false
                    applyCompulsoryInsurance(result.date)
                },
                onCancel = { showDatePicker = false }
            )
        }
    }
}

/**
 * Stateless layout: the label on the left, the value right-aligned, and a bottom divider. The
 * reminder toggle and policy icon are overlaid at a fixed horizontal offset, and all actions go up
 * through the three callbacks.
 */
@Composable
private fun CompulsoryInsuranceRow(
    value: String,
    sync: Boolean,
    tip: String,
    isWholesale: Boolean,
    hasInsurancePolicy: Boolean,
    showTip: Boolean,
    showTipBtn: Boolean,
    onRowClick: () -> Unit,
    onPolicyClick: () -> Unit,
    onTipClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The click ripple is turned off (indication = null), so the pressed state tints the row
    // background instead.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    // A blank value shows the "请选择" placeholder in grey at normal weight; a real value shows in
    // black and bold.
    val displayValue = value.ifBlank { "请选择" }
    val valueIsEmpty = value.isBlank()

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The minimum height scales through `displayService.getFontSize`, so the row grows with
        // the font setting.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onRowClick),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "交强险",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = displayService.getFontSize(41f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    // The fixed 130dp box cuts long values to one line with an ellipsis.
                    Box(modifier = Modifier.width(130.dp).height(40.dp), contentAlignment = Alignment.CenterEnd) {
                        Text(
                            text = displayValue,
                            color = colorResource(if (valueIsEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = if (valueIsEmpty) FontWeight.Normal else FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                    }
                }
                Icon(
                    "\uEAB5",
                    14f,
                    colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }
            // Shown only on synced rows with a non-blank tip. It turns red when a wholesale bill
            // still has no value, and is light grey otherwise.
            if (sync && tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = if (valueIsEmpty && isWholesale) colorResource(R.color.color_C40000) else colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }

            // Placed after the main Row inside the Box, so it is drawn on top of the row at an x
            // offset of 90dp.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = 90.dp)
                    .heightIn(min = displayService.getFontSize(40f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This column keeps its 50dp width even when empty, so the policy icon stays in
                // the same place. The toggle appears, and is clickable, only when a value exists
                // and `showTipBtn` is true.
                Column(
                    modifier = Modifier
                        .width(50.dp)
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .then(
                            if (!valueIsEmpty && showTipBtn) {
                                Modifier.clickable(onClick = onTipClick)
                            } else {
                                Modifier
                            }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (!valueIsEmpty && showTipBtn) {
                        Image(
                            painter = painterResource(id = if (showTip) R.drawable.toggle2 else R.drawable.toggle1),
                            contentDescription = null,
                            modifier = Modifier.width(30.dp).height(18.dp),
                            contentScale = ContentScale.Fit
                        )
                        Text(
                            text = "到期提醒",
                            modifier = Modifier.padding(top = 2.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(9f).sp,
                            style = createFormCompactTextStyle
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                val policyInteractionSource = remember { MutableInteractionSource() }
                // The policy icon can be tapped whatever the value or permissions are. The page
                // itself receives `modifyAuth`.
                Box(
                    modifier = Modifier.size(40.dp).clickable(
                        interactionSource = policyInteractionSource,
                        indication = null,
                        onClick = onPolicyClick
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    // `tip_img2` marks a policy that is present, and `tip_img1` marks one that is
                    // absent.
                    Image(
                        painter = painterResource(id = if (hasInsurancePolicy) R.drawable.tip_img2 else R.drawable.tip_img1),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }

        // A 0.5dp divider inset by 15dp on each side.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}

private fun resolveCompulsoryInsuranceInitialDate(value: String): String {
    // Slashes become dashes so that "2024/01/02" and "2024-01-02" compare alike. A non-blank
    // result is the picker's starting value; a blank value starts at today.
    val normalized = value.trim().replace("/", "-")
    if (normalized == NO_COMPULSORY_INSURANCE) return normalized
    if (normalized.isNotBlank()) return normalized
    return todayCompulsoryInsuranceDate()
}

/**
 * Builds yyyy-MM-dd from the local calendar. `Calendar.MONTH` is zero-based, so it adds 1 and
 * pads: month index 0 gives "01", and day 5 gives "05".
 */
private fun todayCompulsoryInsuranceDate(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}-${calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')}"
}

private fun currentCompulsoryInsuranceYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

private fun hasCompulsoryInsurancePolicy(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) return false
    val obj = runCatching { JSONObject(text) }.getOrNull()
    if (obj == null) return text.isHttpCompulsoryInsuranceUrl()
    return when (val imgValue = obj.opt("value")) {
        is JSONArray -> imgValue.length() > 0
        is String -> imgValue.trim().isNotBlank()
        else -> false
    }
}

/**
 * Map-like results, including strings that parse as a JSON object, give "insurancePolicy" first
 * and "value" second. For example, {"value":"abc"} becomes "abc" and its other keys are dropped.
 * Anything that is not map-like is normalized as a whole.
 */
private fun Any?.compulsoryInsurancePolicyValue(): String {
    val map = asCompulsoryInsuranceMap()
    if (map != null) return normalizeCompulsoryInsurancePolicy(map["insurancePolicy"] ?: map["value"])
    return normalizeCompulsoryInsurancePolicy(this)
}

/**
 * Null and JSON null become "". Arrays and collections are wrapped as
 * {"name":"img","value":[...]}, and maps are serialized to JSON.
 */
private fun normalizeCompulsoryInsurancePolicy(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is JSONObject -> value.toString()
        is JSONArray -> JSONObject().put("name", "img").put("value", value).toString()
        is Map<*, *> -> JSONObject(value).toString()
        is Collection<*> -> JSONObject().put("name", "img").put("value", JSONArray(value)).toString()
        else -> value.toString()
    }
}

/**
 * Map keys are turned into strings, and a null key becomes "". When two keys give the same string,
 * the later entry wins. A JSONObject is copied in key order. A string that does not parse as a
 * JSON object gives null.
 */
private fun Any?.asCompulsoryInsuranceMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> (key?.toString() ?: "") to value }
        is JSONObject -> {
            val map = LinkedHashMap<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = opt(key)
            }
            map
        }
        is String -> runCatching { JSONObject(this).asCompulsoryInsuranceMap() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers are truncated with `toLong`. Strings must be plain integers, so "12" gives 12 while
 * "12.0" gives the default.
 */
private fun Any?.asCompulsoryInsuranceLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Matches either scheme prefix, ignoring case.
 */
private fun String.isHttpCompulsoryInsuranceUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}
