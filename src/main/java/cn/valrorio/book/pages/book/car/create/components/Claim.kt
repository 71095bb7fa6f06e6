/*
 * Renders a car bill's claim-settlement row, with two visibility toggles layered over it. `Claim`
 * takes its defaults from `BillService`, keeps local state copies of them, and hands
 * `ClaimContent` the derived flags and click handlers. Tapping the row registers a one-shot
 * `EventUtil` listener under a unique event name and then navigates with that name, so the opened
 * page can send back the new settlement value. The toggles update their state at once, then call
 * `modifyMaintain2Status` when the bill has a positive id, and roll back if that call fails or
 * throws. The helpers at the end build the car summary sent with the route and coerce loosely
 * typed event data into maps, strings and longs.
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
import cn.valrorio.book.pages.book.car.create.markCarCreateLocalChildUpdated
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Route handed to `onNavigate` when the row is tapped; the default `onNavigate` ignores it.
 */
private const val CLAIM_SETTLEMENT_ROUTE = "pages/book/car/claim-settlement/claim-settlement"
private val claimSettlementLogger = Logger("BookCarClaimSettlement")

/**
 * Every default is evaluated from `service` at each call, so callers can override single values or
 * callbacks. Local state mirrors the claim and toggle flags, so the UI can change before the bill
 * or the server confirms anything. `bookId` falls back to `bookService.bookId` when the route
 * param is missing or is not numeric.
 */
@Composable
fun Claim(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    claimSettlement: String = service.bill.claimSettlement,
    showStaffMaintain2: Boolean = service.bill.showStaffMaintain2,
    showCustomerMaintain2: Boolean = service.bill.showCustomerMaintain2,
    bookId: Long = service.routeParams["bookId"].asClaimLong(bookService.bookId),
    isXny: Boolean = resolveClaimIsXny(service.bill.energyType, service.bill.carMotor),
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    modifyMaintenance: Boolean = service.canModifyMaintenance(),
    overviewAuth: Boolean = service.overviewAuth(),
    target: Map<String, Any?>? = service.targetParams(),
    closed: Boolean = service.bill.closed,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onClaimSettlementChange: (String) -> Unit = { value -> service.bill.claimSettlement = value },
    onMaintain2StatusChange: (Boolean, Boolean) -> Unit = { staff, customer ->
        service.bill.showStaffMaintain2 = staff
        service.bill.showCustomerMaintain2 = customer
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    val scope = rememberCoroutineScope()
    // Toggling needs all three rights together; `modifyMaintenance` is only forwarded to the
    // settlement page and plays no part here.
    val hasManageAuthority = canModifyBasicInfo && canModifyInfo && overviewAuth
    // Keying `remember` on the parameter makes a new state holder, seeded with the new value,
    // whenever the caller passes a different value.
    var currentClaimSettlement by remember(claimSettlement) { mutableStateOf(claimSettlement) }
    var currentShowStaffMaintain2 by remember(showStaffMaintain2) { mutableStateOf(showStaffMaintain2) }
    var currentShowCustomerMaintain2 by remember(showCustomerMaintain2) { mutableStateOf(showCustomerMaintain2) }
    // Holds the (event, handlerId) pair of the listener still waiting for a reply, so a repeated
    // tap can unregister it before adding another.
    val pendingClaimHandler = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Copies a changed parameter back into the local state after it was edited locally.
    LaunchedEffect(claimSettlement) {
        currentClaimSettlement = claimSettlement
    }
    LaunchedEffect(showStaffMaintain2, showCustomerMaintain2) {
        currentShowStaffMaintain2 = showStaffMaintain2
        currentShowCustomerMaintain2 = showCustomerMaintain2
    }
    // A value made only of whitespace counts as no claim, so the row shows the grey placeholder
    // label.
    val hasClaim = currentClaimSettlement.trim().isNotEmpty()
    // The click lambda is rebuilt whenever one of these keys changes. It reads
    // `currentClaimSettlement` through its state delegate, so it sees local edits even though that
    // value is not a key.
    val onOpenClaimSettlement = remember(
        service,
        claimSettlement,
        onClaimSettlementChange,
        bookId,
        isXny,
        canModifyInfo,
        modifyMaintenance,
        overviewAuth,
        closed,
        target,
        onNavigate
    ) {
        {
            // Logs only the length and blankness of the value, not its content.
            claimSettlementLogger.warn(
                "[ClaimSettlementChain] entry click",
                "billId=${service.bill.billId}, rawLength=${currentClaimSettlement.length}, rawBlank=${currentClaimSettlement.isBlank()}"
            )
            // The millisecond timestamp gives each tap its own event name, so a reply sent for an
            // earlier tap finds no listener once that listener is removed.
            val callbackEvent = "car_create_claimSettlement_cb_${System.currentTimeMillis()}"
            // Declared before registration so the listener can read its own id later and
            // unregister itself.
            var handlerId = ""
            // Removes the listener left by an earlier tap that got no reply, so at most one
            // listener tracked here stays registered.
            pendingClaimHandler.value?.let { (event, id) -> EventUtil.off(event, id) }
            handlerId = EventUtil.on(callbackEvent) { data ->
                val value = claimEventSettlementValue(data)
                currentClaimSettlement = value
                onClaimSettlementChange(value)
                service.markModified()
                markCarCreateLocalChildUpdated()
                // Unregistering after the first delivery makes the listener one-shot, and clearing
                // the pending pair stops a later tap from removing it twice.
                EventUtil.off(callbackEvent, handlerId)
                pendingClaimHandler.value = null
            }
            pendingClaimHandler.value = callbackEvent to handlerId
            // `event` and `callbackId` both carry the same generated name. `claimSettlement` sends
            // the current local value, not the original parameter.
            onNavigate(
                CLAIM_SETTLEMENT_ROUTE,
                mutableMapOf<String, Any?>(
                    "type" to "修改",
                    "billId" to service.bill.billId,
                    "bookId" to bookId,
                    "carSystem" to buildClaimCarTip(service.bill),
                    "isXny" to isXny,
                    "claimSettlement" to currentClaimSettlement,
                    "canModifyInfo" to canModifyInfo,
                    "modifyMaintenance" to modifyMaintenance,
                    "overviewAuth" to overviewAuth,
                    "event" to callbackEvent,
                    "callbackId" to callbackEvent,
                    "closed" to closed
                ).apply {
                    // `target` is added only when it is non-null, so the key is absent rather than
                    // null.
                    target?.let { put("target", it) }
                }
            )
        }
    }

    // Updates the local state and notifies the caller. It is used both for the optimistic change
    // and for the rollback.
    fun applyMaintain2Status(staff: Boolean, customer: Boolean) {
        currentShowStaffMaintain2 = staff
        currentShowCustomerMaintain2 = customer
        onMaintain2StatusChange(staff, customer)
    }

    // Type 1 toggles customer visibility, and any other type toggles staff visibility. Example:
    // with staff=false and customer=false, type 1 gives customer=true and forces staff=true. With
    // staff=true and customer=true, type 0 gives staff=false and forces customer=false.
    fun toggleMaintain2Status(type: Int) {
        if (!hasManageAuthority) {
            onPermissionDenied()
            return
        }
        val prevStaff = currentShowStaffMaintain2
        val prevCustomer = currentShowCustomerMaintain2
        // Showing to customers implies showing to staff; hiding from staff also hides from customers.
        val (nextStaff, nextCustomer) = when (type) {
            1 -> {
                val customer = !prevCustomer
                val staff = if (customer) true else prevStaff
                staff to customer
            }

            else -> {
                val staff = !prevStaff
                val customer = if (staff) prevCustomer else false
                staff to customer
            }
        }
        applyMaintain2Status(nextStaff, nextCustomer)
        // For a bill whose id is zero or negative, the change stays local: no server call and no
        // toast.
        if (service.bill.billId <= 0L) {
            return
        }

        // Runs in the composition scope, so leaving the composition cancels the request.
        scope.launch {
            try {
                if (service.modifyMaintain2Status(type)) {
                    // The toast reflects the flag that was toggled: staff for type 0, customer
                    // otherwise.
                    val enabled = if (type == 0) {
                        nextStaff
                    } else {
                        nextCustomer
                    }
                    Uni.showSuccessToast(if (enabled) "已开启" else "已关闭")
                } else {
                    // The server rejected the change, so both flags go back to their values from
                    // before the tap.
                    applyMaintain2Status(prevStaff, prevCustomer)
                    Uni.showFailToast("设置失败")
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation from being treated as a network error, so the
                // optimistic state is not rolled back.
                throw e
            } catch (_: Exception) {
                applyMaintain2Status(prevStaff, prevCustomer)
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // `toggleMaintain2Status` is a local function that captures the current state delegates. The
    // click lambdas are rebuilt when these inputs change, so each one calls a function bound to
    // live state.
    val onToggleStaffMaintain2 = remember(
        hasManageAuthority,
        onPermissionDenied,
        showStaffMaintain2,
        showCustomerMaintain2,
        onMaintain2StatusChange,
        service,
        scope
    ) {
        {
            toggleMaintain2Status(0)
        }
    }
    val onToggleCustomerMaintain2 = remember(
        hasManageAuthority,
        onPermissionDenied,
        showStaffMaintain2,
        showCustomerMaintain2,
        onMaintain2StatusChange,
        service,
        scope
    ) {
        {
            toggleMaintain2Status(1)
        }
    }

    ClaimContent(
        modifier = modifier,
        hasClaim = hasClaim,
        showStaffMaintain2 = currentShowStaffMaintain2,
        showCustomerMaintain2 = currentShowCustomerMaintain2,
        onOpenClaimSettlement = onOpenClaimSettlement,
        onToggleStaffMaintain2 = onToggleStaffMaintain2,
        onToggleCustomerMaintain2 = onToggleCustomerMaintain2
    )
}

/**
 * Stacks the toggle row over the centre of the claim row by giving the overlay `matchParentSize`,
 * so both share the row's height of 41 dp.
 */
@Composable
private fun ClaimContent(
    modifier: Modifier,
    hasClaim: Boolean,
    showStaffMaintain2: Boolean,
    showCustomerMaintain2: Boolean,
    onOpenClaimSettlement: () -> Unit,
    onToggleStaffMaintain2: () -> Unit,
    onToggleCustomerMaintain2: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            ClaimRow(hasClaim = hasClaim, onClick = onOpenClaimSettlement)
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ClaimToggleItem(
                        checked = showStaffMaintain2,
                        label = "店铺成员查看",
                        onClick = onToggleStaffMaintain2
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    ClaimToggleItem(
                        checked = showCustomerMaintain2,
                        label = "客户查看",
                        onClick = onToggleCustomerMaintain2
                    )
                }
            }
        }
    }
}

@Composable
private fun ClaimRow(
    hasClaim: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state switches the row background to the pressed colour; ripple is turned off
    // with `indication = null`.
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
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
                painter = painterResource(id = R.drawable.maintain_icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "出险记录",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The spacer and the status text share the leftover width equally, so the text gets at
        // most half of it and is cut off with an ellipsis.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (hasClaim) "查看" else "未上传",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasClaim) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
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
 * Draws a toggle image picked by `checked` above a small label, in a column at least 54 dp wide
 * and 40 dp tall that takes taps without a ripple.
 */
@Composable
private fun ClaimToggleItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .widthIn(min = 54.dp)
            .height(40.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .width(30.dp)
                .height(18.dp),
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
 * Returns true if the energy type holds the first marker or the motor text holds any of the other
 * three. It uses substring checks, so a match anywhere in the text counts.
 */
private fun resolveClaimIsXny(energyType: String, carMotor: String): Boolean {
    return energyType.contains("新能源") ||
        carMotor.contains("纯电") ||
        carMotor.contains("插电") ||
        carMotor.contains("增程")
}

/**
 * Builds a one-line car summary. Example: carType "卡车货车" with truckType "T", carSystem "S" and
 * licence date "F" gives "F T S". For any other car type, carSystem is left as trimmed.
 */
private fun buildClaimCarTip(bill: BillDetail): String {
    val billType = bill.billType.trim()
    val carType = bill.carType.trim()
    var firstLicenceDate = bill.firstLicenceDate.trim()
    val departureDate = bill.departureDate.trim()
    var carSystem = bill.carSystem.trim()
    val truckType = bill.truckType.trim()
    // For a new car, the licence date is always replaced: by the departure date plus its suffix
    // when a departure date exists, otherwise by blank. For other bills it is cleared only when it
    // is already blank.
    if (billType == "新车" || firstLicenceDate.isBlank()) {
        firstLicenceDate = if (billType == "新车" && departureDate.isNotBlank()) {
            "${departureDate}出厂"
        } else {
            ""
        }
    }
    when (carType) {
        "卡车货车" -> {
            carSystem = when {
                truckType.isNotBlank() && carSystem.isNotBlank() -> "$truckType $carSystem"
                truckType.isNotBlank() -> truckType
                else -> carSystem
            }
        }

        "摩托车", "私家车" -> Unit
    }
    // Joins the parts with one space, leaving out blank ones, so the result can be empty.
    return when {
        firstLicenceDate.isNotBlank() && carSystem.isNotBlank() -> "$firstLicenceDate $carSystem"
        firstLicenceDate.isNotBlank() -> firstLicenceDate
        else -> carSystem
    }
}

/**
 * When a map reply has neither key, `asClaimString(null)` turns it into an empty string.
 */
private fun claimEventSettlementValue(value: Any?): String {
    val map = value.asClaimMap()
    return if (map != null) {
        (map["claimSettlement"] ?: map["value"]).asClaimString()
    } else {
        value.asClaimString()
    }
}

/**
 * Any `Map` is copied into an ordered map with its keys turned into strings, and a null key
 * becomes empty. Keys that turn into the same string collapse, and the last one wins. Values that
 * are not maps give null.
 */
private fun Any?.asClaimMap(): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    val map = this as? Map<Any?, Any?> ?: return null
    return LinkedHashMap<String, Any?>().also { result ->
        map.forEach { (key, value) ->
            result[key?.toString().orEmpty()] = value
        }
    }
}

/**
 * Numbers are converted with `toLong`, so 12.9 becomes 12. Strings that cannot be parsed, and all
 * other types, give `defaultValue`.
 */
private fun Any?.asClaimLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Null gives `defaultValue`; every other value, including Boolean, comes out as its `toString`
 * text.
 */
private fun Any?.asClaimString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        is String -> this
        is Number -> this.toString()
        is Boolean -> if (this) "true" else "false"
        else -> this.toString()
    }
}
