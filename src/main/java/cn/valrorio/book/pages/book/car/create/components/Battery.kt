/*
 * Shows a bill's battery-report row with two visibility toggles, one for shop members and one for
 * customers. Battery reads its defaults from BillService and keeps local Compose state so the row
 * updates at once, then hands the drawing to BatteryContent. Opening the report registers a
 * one-shot EventUtil listener and navigates to the report page; the page's event writes the new
 * report back into the local state and the bill. Toggles change the state before the server call
 * and put the earlier values back if the call fails. The file-level pending listener is shared by
 * all openings, so only the newest one stays registered.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import cn.valrorio.book.pages.book.car.create.markCarCreateLocalChildUpdated
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Route handed to onNavigate when the report row is tapped; the matching page is expected to
 * answer on the event name passed in the params.
 */
private const val BATTERY_REPORT_ROUTE = "pages/book/car/battery_report/battery_report"

// Event name and listener id of a report opening that has not called back yet
private var pendingBatteryReportListener: Pair<String, String>? = null

/**
 * Default parameters are evaluated on every call that omits them, and the later ones read the
 * billService parameter, so passing a different service also changes every other default. bookId
 * comes from the route params through asBatteryLong, so a missing or non-numeric id becomes 0.
 */
@Composable
fun Battery(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    batteryReport: String = billService.bill.batteryReport,
    showStaffBattery: Boolean = billService.bill.showStaffBattery,
    showCustomerBattery: Boolean = billService.bill.showCustomerBattery,
    bookId: Long = asBatteryLong(billService.routeParams["bookId"]),
    isXny: Boolean = resolveBatteryIsXny(
        energyType = billService.bill.energyType,
        carMotor = billService.bill.carMotor
    ),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    modifyMaintenance: Boolean = billService.canModifyMaintenance(),
    overviewAuth: Boolean = billService.overviewAuth(),
    target: Map<String, Any?>? = billService.targetParams(),
    closed: Boolean = billService.bill.closed,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBatteryReportChange: (String) -> Unit = { billService.bill.batteryReport = it },
    onBatteryStatusChange: (Boolean, Boolean) -> Unit = { staff, customer ->
        billService.bill.showStaffBattery = staff
        billService.bill.showCustomerBattery = customer
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // Scope is tied to this composition, so leaving the screen cancels any toggle request still in
    // flight.
    val scope = rememberCoroutineScope()
    // The toggles are read-only if any one of the three permissions is missing; the report row is
    // not gated here and instead passes canModifyInfo and modifyMaintenance on to the report page.
    val readOnly = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // Local copies let the report callback and the toggles redraw the row immediately. Keying
    // remember on the incoming value, with the effects below, resets them whenever the caller
    // supplies a new value.
    val currentBatteryReport = remember(batteryReport) { mutableStateOf(batteryReport) }
    val currentShowStaffBattery = remember(showStaffBattery) { mutableStateOf(showStaffBattery) }
    val currentShowCustomerBattery = remember(showCustomerBattery) { mutableStateOf(showCustomerBattery) }
    LaunchedEffect(batteryReport) { currentBatteryReport.value = batteryReport }
    LaunchedEffect(showStaffBattery, showCustomerBattery) {
        currentShowStaffBattery.value = showStaffBattery
        currentShowCustomerBattery.value = showCustomerBattery
    }
    // A report that is only whitespace counts as absent, so the row shows the not-uploaded text.
    BatteryContent(
        modifier = modifier,
        hasBatteryReport = currentBatteryReport.value.trim().isNotEmpty(),
        showStaffBattery = currentShowStaffBattery.value,
        showCustomerBattery = currentShowCustomerBattery.value,
        onOpenBatteryReport = {
            openBatteryReport(
                billService = billService,
                bookId = bookId,
                isXny = isXny,
                canModifyInfo = canModifyInfo,
                modifyMaintenance = modifyMaintenance,
                closed = closed,
                target = target,
                onNavigate = onNavigate,
                onBatteryReportChange = onBatteryReportChange,
                batteryReportState = currentBatteryReport
            )
        },
        onToggleStaffBattery = {
            toggleBatteryStatus(
                readOnly = readOnly,
                onPermissionDenied = onPermissionDenied,
                billService = billService,
                scope = scope,
                currentShowStaffBattery = currentShowStaffBattery,
                currentShowCustomerBattery = currentShowCustomerBattery,
                onBatteryStatusChange = onBatteryStatusChange,
                actionType = 0
            )
        },
        onToggleCustomerBattery = {
            toggleBatteryStatus(
                readOnly = readOnly,
                onPermissionDenied = onPermissionDenied,
                billService = billService,
                scope = scope,
                currentShowStaffBattery = currentShowStaffBattery,
                currentShowCustomerBattery = currentShowCustomerBattery,
                onBatteryStatusChange = onBatteryStatusChange,
                actionType = 1
            )
        }
    )
}

/**
 * Stacks the report row and the toggles in one Box; the toggle row is laid over the report row and
 * centred within the row's bounds.
 */
@Composable
private fun BatteryContent(
    modifier: Modifier,
    hasBatteryReport: Boolean,
    showStaffBattery: Boolean,
    showCustomerBattery: Boolean,
    onOpenBatteryReport: () -> Unit,
    onToggleStaffBattery: () -> Unit,
    onToggleCustomerBattery: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            BatteryReportRow(
                hasBatteryReport = hasBatteryReport,
                onClick = onOpenBatteryReport
            )
            // matchParentSize makes the overlay exactly as large as the report row, so the toggles
            // never change the row's height.
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    BatteryToggleItem(
                        checked = showStaffBattery,
                        label = "店铺成员查看",
                        onClick = onToggleStaffBattery
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    BatteryToggleItem(
                        checked = showCustomerBattery,
                        label = "客户查看",
                        onClick = onToggleCustomerBattery
                    )
                }
            }
        }
    }
}

/**
 * Full-width tappable row: icon and title on the left, then a status text that reads either view
 * or not uploaded.
 */
@Composable
private fun BatteryReportRow(
    hasBatteryReport: Boolean,
    onClick: () -> Unit
) {
    // A shared interaction source lets the pressed state recolour the background; indication is
    // null, so that colour change is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val backgroundColor = colorResource(
        if (source.collectIsPressedWithQuickTapAsState().value) R.color.color_pressed else R.color.color_FFFFFF
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .background(backgroundColor)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.battery),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "电池报告",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The spacer and the status text each take weight 1, so the status text gets half of the
        // width left after the icon and title, and any overflow is cut with an ellipsis.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (hasBatteryReport) "查看" else "未上传",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasBatteryReport) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            symbol = "\uEAC3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

/**
 * A single toggle: the image shows the on or off picture and the small label sits under it.
 */
@Composable
private fun BatteryToggleItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .widthIn(min = 54.dp)
            .height(40.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.width(30.dp).height(18.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 0.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(9f).sp,
            softWrap = false,
            maxLines = 1,
            style = createFormCompactTextStyle
        )
    }
}

/**
 * Opens the report page with a fresh callback event and writes whatever that page sends back into
 * the local state and the bill.
 */
private fun openBatteryReport(
    billService: BillService,
    bookId: Long,
    isXny: Boolean,
    canModifyInfo: Boolean,
    modifyMaintenance: Boolean,
    closed: Boolean,
    target: Map<String, Any?>?,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onBatteryReportChange: (String) -> Unit,
    batteryReportState: MutableState<String>
) {
    // The timestamp makes each opening's event name distinct, and the same name is sent as both
    // event and callbackId.
    val event = "car_create_batteryReport_cb_${System.currentTimeMillis()}"
    // Declared before registration so the listener lambda can read the id that EventUtil.on
    // returns once it is assigned.
    var listenerId = ""
    // Dropping the previous opening's listener first means an earlier report page can no longer
    // write into the state.
    pendingBatteryReportListener?.let { (pendingEvent, pendingId) -> EventUtil.off(pendingEvent, pendingId) }
    // Order inside the callback: the row first, then the caller's callback, then the bill is
    // flagged as modified and the create page is told a child was updated.
    listenerId = EventUtil.on(event) { raw ->
        val reportValue = batteryEventReportValue(raw)
        batteryReportState.value = reportValue
        onBatteryReportChange(reportValue)
        billService.markModified()
        markCarCreateLocalChildUpdated()
        // The listener removes itself after one delivery; if the report page never fires the
        // event, the next opening removes it.
        EventUtil.off(event, listenerId)
        // Clears the shared slot only if it still names this event, so a newer opening's pending
        // entry is kept.
        if (pendingBatteryReportListener?.first == event) pendingBatteryReportListener = null
    }
    // Recorded after registration so the next openBatteryReport call can find and remove this
    // listener.
    pendingBatteryReportListener = event to listenerId
    // target is added only when non-null, so the key is absent rather than null otherwise;
    // batteryReport sends the current local value, not the original parameter.
    onNavigate(
        BATTERY_REPORT_ROUTE,
        mutableMapOf<String, Any?>(
            "type" to "修改",
            "billId" to billService.bill.billId,
            "bookId" to bookId,
            "carSystem" to billService.bill.carSystem,
            "isXny" to isXny,
            "batteryReport" to batteryReportState.value,
            "canModifyInfo" to canModifyInfo,
            "modifyMaintenance" to modifyMaintenance,
            "event" to event,
            "callbackId" to event,
            "closed" to closed
        ).also { params ->
            if (target != null) params["target"] = target
        }
    )
}

/**
 * actionType 0 toggles staff visibility and 1 toggles customer visibility, and the same value is
 * sent to modifyBatteryStatus. The new state is applied before the request, and both flags are
 * restored to their earlier values if the request fails.
 */
private fun toggleBatteryStatus(
    readOnly: Boolean,
    onPermissionDenied: () -> Unit,
    billService: BillService,
    scope: CoroutineScope,
    currentShowStaffBattery: MutableState<Boolean>,
    currentShowCustomerBattery: MutableState<Boolean>,
    onBatteryStatusChange: (Boolean, Boolean) -> Unit,
    actionType: Int
) {
    if (readOnly) {
        onPermissionDenied()
        return
    }
    // Both flags are captured before any change so a rollback restores the exact pair. Example:
    // staff on and customer on, staff tapped, gives staff off and customer off; a failure puts
    // back on and on.
    val beforeStaff = currentShowStaffBattery.value
    val beforeCustomer = currentShowCustomerBattery.value
    // Hiding from staff also hides from customers; showing to customers also shows to staff.
    if (actionType == 0) {
        val nextStaff = !beforeStaff
        val nextCustomer = if (nextStaff) beforeCustomer else false
        applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, nextStaff, nextCustomer)
        // With a bill id of zero or less, no request is made and the local change stands as the
        // final state.
        if (billService.bill.billId <= 0L) return
        scope.launch {
            try {
                val success = billService.modifyBatteryStatus(actionType)
                if (success) Uni.showSuccessToast(if (nextStaff) "已开启" else "已关闭")
                else {
                    applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, beforeStaff, beforeCustomer)
                    Uni.showFailToast("设置失败")
                }
            } catch (e: Exception) {
                // Cancellation is rethrown without a rollback, so a request cut off by leaving the
                // screen keeps the state that was already applied.
                if (e is CancellationException) throw e
                // Any other exception, network or otherwise, restores the earlier state and shows
                // the network error toast.
                applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, beforeStaff, beforeCustomer)
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    } else {
        // Example: staff off and customer off, customer tapped, gives customer on and staff forced
        // on. Tapping customer off leaves staff unchanged.
        val nextCustomer = !beforeCustomer
        val nextStaff = if (nextCustomer) true else beforeStaff
        applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, nextStaff, nextCustomer)
        if (billService.bill.billId <= 0L) return
        scope.launch {
            try {
                val success = billService.modifyBatteryStatus(actionType)
                if (success) Uni.showSuccessToast(if (nextCustomer) "已开启" else "已关闭")
                else {
                    applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, beforeStaff, beforeCustomer)
                    Uni.showFailToast("设置失败")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                applyBatteryStatus(onBatteryStatusChange, currentShowStaffBattery, currentShowCustomerBattery, beforeStaff, beforeCustomer)
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }
}

/**
 * Updates the local state before notifying the caller, so the redraw does not depend on the caller
 * feeding the values back.
 */
private fun applyBatteryStatus(
    onBatteryStatusChange: (Boolean, Boolean) -> Unit,
    currentShowStaffBattery: MutableState<Boolean>,
    currentShowCustomerBattery: MutableState<Boolean>,
    showStaffBattery: Boolean,
    showCustomerBattery: Boolean
) {
    currentShowStaffBattery.value = showStaffBattery
    currentShowCustomerBattery.value = showCustomerBattery
    onBatteryStatusChange(showStaffBattery, showCustomerBattery)
}

/**
 * True if the energy type names new energy or the motor text names pure electric, plug-in or
 * range-extended; each check is a substring match, not an exact one.
 */
private fun resolveBatteryIsXny(
    energyType: String,
    carMotor: String
): Boolean {
    return energyType.contains("新能源") || carMotor.contains("纯电") || carMotor.contains("插电") || carMotor.contains("增程")
}

/**
 * A map payload is read under batteryReport, falling back to value; any other payload is converted
 * directly. Example: a map with value 3 and no batteryReport gives "3", and a map with neither key
 * gives "".
 */
private fun batteryEventReportValue(raw: Any?): String {
    val payload = asBatteryMap(raw)
    return if (payload != null) asBatteryString(payload["batteryReport"] ?: payload["value"]) else asBatteryString(raw)
}

/**
 * Keys are turned into strings and a null key becomes ""; if two keys give the same string, the
 * later entry wins under associate.
 */
private fun asBatteryMap(value: Any?): Map<String, Any?>? {
    return if (value is Map<*, *>) {
        value.entries.associate { entry -> entry.key?.toString().orEmpty() to entry.value }
    } else {
        null
    }
}

/**
 * Every non-null branch returns toString, so only null falls back to defaultValue.
 */
private fun asBatteryString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> value.toString()
    }
}

/**
 * Numbers are truncated by toLong, so 12.9 gives 12; a string must parse as a whole number, so
 * "12" gives 12 but "12.5" gives the default.
 */
private fun asBatteryLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
