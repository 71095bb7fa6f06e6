/*
 * Shows a mileage-record row on the car creation form with two visibility toggles, opens a
 * separate mileage-record page and takes back its result, and saves changes to who can see the
 * record. MileageRecord copies values from the bill held by BillService into local Compose state
 * and hands plain values and click handlers to MileageRecordContent. Opening the page registers a
 * one-shot EventUtil listener. Its ids sit in MutableState shared with the disposal effect, so a
 * later open or leaving the screen can unregister it. Toggles pass through
 * toggleMileageRecordStatus, which applies the change at once for an unsaved bill and otherwise
 * waits for a server call, with a flag that blocks overlapping requests.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Route passed to onNavigate together with the parameter map that openMileageRecordPage builds.
 */
private const val MILEAGE_RECORD_ROUTE = "pages/book/car/mileagerecord/mileagerecord"

/**
 * Every parameter defaults to a read from, or a write into, the BillService bill, so a call with
 * no arguments binds the row to the shared bill. bookId uses the "bookId" route param when it
 * parses as a number, for example "42" gives 42, and otherwise falls back to
 * getBookService().getBookId(). The default onNavigate does nothing, so the page only opens when a
 * caller supplies one.
 */
@Composable
fun MileageRecord(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    mileagerecord: String = service.bill.mileagerecord,
    showStaffMileagerecord: Boolean = service.bill.showStaffMileagerecord,
    showCustomerMileagerecord: Boolean = service.bill.showCustomerMileagerecord,
    bookId: Long = service.routeParams["bookId"].asMileageRecordLong(getBookService().getBookId()),
    isXny: Boolean = resolveMileageRecordIsXny(service.bill.energyType, service.bill.carMotor),
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    modifyMaintenance: Boolean = service.canModifyMaintenance(),
    overviewAuth: Boolean = service.overviewAuth(),
    target: Map<String, Any?>? = service.targetParams(),
    closed: Boolean = service.bill.closed,
    onNavigate: (path: String, data: Map<String, Any?>) -> Unit = { _, _ -> },
    onMileageRecordChange: (String) -> Unit = { value -> service.bill.mileagerecord = value },
    onMileageRecordStatusChange: (Boolean, Boolean) -> Unit = { staff, customer ->
        service.bill.showStaffMileagerecord = staff
        service.bill.showCustomerMileagerecord = customer
    },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    val scope = rememberCoroutineScope()
    // The event listener and coroutines outlive the recomposition that created them, so they read
    // these State holders when they run and pick up the latest lambdas rather than the ones
    // captured at creation.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val currentOnMileageRecordChange = rememberUpdatedState(onMileageRecordChange)
    val currentOnStatusChange = rememberUpdatedState(onMileageRecordStatusChange)
    val currentOnModified = rememberUpdatedState(onModified)
    val currentOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // The local copies are keyed on the incoming values, so a new parent value resets them.
    // Between parent updates they let the row redraw as soon as the page result or a toggle lands.
    val currentMileagerecord = remember(mileagerecord) { mutableStateOf(mileagerecord) }
    val currentShowStaff = remember(showStaffMileagerecord) { mutableStateOf(showStaffMileagerecord) }
    val currentShowCustomer = remember(showCustomerMileagerecord) { mutableStateOf(showCustomerMileagerecord) }
    // Blocks a second status request while one is in flight. The two ids below hold the current
    // listener registration so it can be removed later.
    val isStatusUpdating = remember { mutableStateOf(false) }
    val callbackId = remember { mutableStateOf("") }
    val subscriptionId = remember { mutableStateOf("") }

    // Unregisters a pending listener when the row leaves composition, so a result that arrives
    // later does not write into discarded state. A blank subscription id is passed as null.
    DisposableEffect(Unit) {
        onDispose {
            if (callbackId.value.isNotBlank()) {
                EventUtil.off(callbackId.value, subscriptionId.value.takeIf { it.isNotBlank() })
            }
        }
    }

    // Writes the incoming value again after composition whenever the parameter changes. The effect
    // below does the same for both visibility flags.
    LaunchedEffect(mileagerecord) {
        currentMileagerecord.value = mileagerecord
    }

    LaunchedEffect(showStaffMileagerecord, showCustomerMileagerecord) {
        currentShowStaff.value = showStaffMileagerecord
        currentShowCustomer.value = showCustomerMileagerecord
    }

    // Lacking any one of the three rights blocks both toggles. Opening the page is not gated here.
    // Instead the rights are forwarded to the page in its parameters.
    val permissionDenied = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    val onOpen = {
        openMileageRecordPage(
            service = service,
            bookId = bookId,
            isXny = isXny,
            canModifyInfo = canModifyInfo,
            modifyMaintenance = modifyMaintenance,
            overviewAuth = overviewAuth,
            closed = closed,
            target = target,
            callbackId = callbackId,
            subscriptionId = subscriptionId,
            currentMileagerecord = currentMileagerecord,
            onMileageRecordChange = currentOnMileageRecordChange,
            onModified = currentOnModified,
            onNavigate = currentOnNavigate
        )
    }
    // actionType 0 is the staff toggle and 1 is the customer toggle. The same number is sent to
    // modifyMileagerecordStatus.
    val onToggleStaff = {
        toggleMileageRecordStatus(
            denied = permissionDenied,
            service = service,
            scope = scope,
            onPermissionDenied = currentOnPermissionDenied,
            isStatusUpdating = isStatusUpdating,
            staff = currentShowStaff,
            customer = currentShowCustomer,
            onStatusChange = currentOnStatusChange,
            actionType = 0
        )
    }
    val onToggleCustomer = {
        toggleMileageRecordStatus(
            denied = permissionDenied,
            service = service,
            scope = scope,
            onPermissionDenied = currentOnPermissionDenied,
            isStatusUpdating = isStatusUpdating,
            staff = currentShowStaff,
            customer = currentShowCustomer,
            onStatusChange = currentOnStatusChange,
            actionType = 1
        )
    }

    // A value made only of whitespace counts as not uploaded. For example, "  " trims to empty, so
    // showMileageRecord is false.
    MileageRecordContent(
        modifier = modifier,
        showMileageRecord = currentMileagerecord.value.trim().isNotEmpty(),
        showStaffMileagerecord = currentShowStaff.value,
        showCustomerMileagerecord = currentShowCustomer.value,
        onOpenMileageRecord = onOpen,
        onToggleStaffMileagerecord = onToggleStaff,
        onToggleCustomerMileagerecord = onToggleCustomer
    )
}

/**
 * Replaces any earlier listener, registers a new one for this open, stores its ids in the shared
 * state, then navigates with a parameter map that carries the callback id.
 */
private fun openMileageRecordPage(
    service: BillService,
    bookId: Long,
    isXny: Boolean,
    canModifyInfo: Boolean,
    modifyMaintenance: Boolean,
    overviewAuth: Boolean,
    closed: Boolean,
    target: Map<String, Any?>?,
    callbackId: MutableState<String>,
    subscriptionId: MutableState<String>,
    currentMileagerecord: MutableState<String>,
    onMileageRecordChange: State<(String) -> Unit>,
    onModified: State<() -> Unit>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Without this, repeated taps would leave several listeners alive, each one applying the same
    // result and marking the bill modified.
    if (callbackId.value.isNotBlank()) {
        EventUtil.off(callbackId.value, subscriptionId.value.takeIf { it.isNotBlank() })
    }

    // The id is built from the current time in milliseconds. The same string goes to the page as
    // both "event" and "callbackId".
    val generatedCallbackId = "car_create_mileagerecord_cb_${System.currentTimeMillis()}"
    // Declared before the on() call so the listener can name its own subscription when it
    // unregisters. The listener reads the variable only when the event fires, after the assignment
    // has finished.
    var generatedSubscriptionId = ""
    // When the page replies, the listener converts the payload to a string, updates local and
    // parent state, marks the bill and form as changed, then unregisters itself.
    generatedSubscriptionId = EventUtil.on(generatedCallbackId) { value ->
        updateMileagerecord(
            state = currentMileagerecord,
            onMileageRecordChange = onMileageRecordChange,
            onModified = onModified,
            value = value.asMileageRecordRouteValue()
        )
        service.markModified()
        markCarCreateLocalChildUpdated()
        EventUtil.off(generatedCallbackId, generatedSubscriptionId)
        // The shared ids are cleared only if they still point to this registration, so a newer
        // open's ids are not wiped.
        if (callbackId.value == generatedCallbackId) {
            callbackId.value = ""
            subscriptionId.value = ""
        }
    }
    callbackId.value = generatedCallbackId
    subscriptionId.value = generatedSubscriptionId

    // The page receives the current local value, so it opens with the latest text even if the
    // parent has not recomposed. "carSystem" holds the summary from buildMileageRecordCarTip, not
    // the raw bill field.
    val data = mutableMapOf<String, Any?>(
        "type" to "修改",
        "billId" to service.bill.billId,
        "bookId" to bookId,
        "carSystem" to buildMileageRecordCarTip(service.bill),
        "isXny" to isXny,
        "mileagerecord" to currentMileagerecord.value,
        "canModifyInfo" to canModifyInfo,
        "modifyMaintenance" to modifyMaintenance,
        "overviewAuth" to overviewAuth,
        "event" to generatedCallbackId,
        "callbackId" to generatedCallbackId,
        "closed" to closed
    )
    // The "target" key is added only when targetParams returned a map. Otherwise it is absent, not
    // null.
    target?.let { data["target"] = it }
    onNavigate.value(MILEAGE_RECORD_ROUTE, data)
}

/**
 * Updates the local state first so the row redraws, then the parent callback, which by default
 * writes into service.bill, then onModified.
 */
private fun updateMileagerecord(
    state: MutableState<String>,
    onMileageRecordChange: State<(String) -> Unit>,
    onModified: State<() -> Unit>,
    value: String
) {
    state.value = value
    onMileageRecordChange.value(value)
    onModified.value()
}

/**
 * Computes the next pair of flags. For an unsaved bill it applies them directly. Otherwise it
 * applies them only after modifyMileagerecordStatus reports success.
 */
private fun toggleMileageRecordStatus(
    denied: Boolean,
    service: BillService,
    scope: CoroutineScope,
    onPermissionDenied: State<() -> Unit>,
    isStatusUpdating: MutableState<Boolean>,
    staff: MutableState<Boolean>,
    customer: MutableState<Boolean>,
    onStatusChange: State<(Boolean, Boolean) -> Unit>,
    actionType: Int
) {
    // Denial is checked before the in-flight flag, so a user without rights always gets the
    // readonly tip, even during a request.
    if (denied) {
        onPermissionDenied.value()
        return
    }
    // Taps during a request are dropped, not queued.
    if (isStatusUpdating.value) return

    // Hiding from staff also hides from customers; showing to customers also shows to staff.
    var nextStaff = staff.value
    var nextCustomer = customer.value
    // Example: staff on and customer on, tap staff, and both turn off. Staff off and customer off,
    // tap customer, and both turn on. Staff off, tap staff, and staff turns on while customer
    // stays off.
    if (actionType == 0) {
        nextStaff = !staff.value
        if (!nextStaff) nextCustomer = false
    } else {
        nextCustomer = !customer.value
        if (nextCustomer) nextStaff = true
    }

    // A bill with id 0 or less has no server record. The new flags apply at once, default
    // permissions sync in the background, and the in-flight flag is never set.
    if (service.bill.billId <= 0) {
        applyMileageRecordStatus(service, staff, customer, onStatusChange, nextStaff, nextCustomer)
        scope.launch { service.syncRecordDefaultPermission() }
        return
    }

    // Set before launch so a second tap in the same frame already sees the flag.
    isStatusUpdating.value = true
    scope.launch {
        try {
            // The flags change only on success. A false result shows a failure toast and leaves
            // the old values, and the finally block still clears the flag.
            val success = service.modifyMileagerecordStatus(actionType)
            if (!success) {
                Uni.showFailToast("设置失败")
                return@launch
            }
            applyMileageRecordStatus(service, staff, customer, onStatusChange, nextStaff, nextCustomer)
            service.syncRecordDefaultPermission()
            // The toast reflects the new value of the side that was tapped. For example, turning
            // customer on shows "已开启" even though staff also changed.
            Uni.showSuccessToast(if (if (actionType == 0) nextStaff else nextCustomer) "已开启" else "已关闭")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            isStatusUpdating.value = false
        }
    }
}

/**
 * Shared by the unsaved-bill and saved-bill paths. It updates local state, notifies the parent,
 * then marks the bill and the form as changed.
 */
private fun applyMileageRecordStatus(
    service: BillService,
    staff: MutableState<Boolean>,
    customer: MutableState<Boolean>,
    onStatusChange: State<(Boolean, Boolean) -> Unit>,
    nextStaff: Boolean,
    nextCustomer: Boolean
) {
    staff.value = nextStaff
    customer.value = nextCustomer
    onStatusChange.value(nextStaff, nextCustomer)
    service.markModified()
    markCarCreateLocalChildUpdated()
}

@Composable
private fun MileageRecordContent(
    modifier: Modifier,
    showMileageRecord: Boolean,
    showStaffMileagerecord: Boolean,
    showCustomerMileagerecord: Boolean,
    onOpenMileageRecord: () -> Unit,
    onToggleStaffMileagerecord: () -> Unit,
    onToggleCustomerMileagerecord: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toggles sit in a box that matches the row's size and is drawn over it, centered.
        // Taps on a toggle go to the toggle's own clickable, and taps elsewhere on the row open
        // the page.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            MileageRecordRow(
                showMileageRecord = showMileageRecord,
                onClick = onOpenMileageRecord
            )
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MileageRecordToggleItem(
                        checked = showStaffMileagerecord,
                        label = "店铺成员查看",
                        onClick = onToggleStaffMileagerecord
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    MileageRecordToggleItem(
                        checked = showCustomerMileagerecord,
                        label = "客户查看",
                        onClick = onToggleCustomerMileagerecord
                    )
                }
            }
        }
    }
}

@Composable
private fun MileageRecordRow(
    showMileageRecord: Boolean,
    onClick: () -> Unit
) {
    // indication is null, so the only feedback for a press is the background colour switching to
    // color_pressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    val backgroundColor = colorResource(
        if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.mileagerecord),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "里程记录",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The spacer and the status text both take weight 1, so they split the leftover width
        // equally. A status text longer than its half is cut to one line with an ellipsis.
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = if (showMileageRecord) "查看" else "未上传",
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (showMileageRecord) R.color.color_000000 else R.color.color_A9A9A9
            ),
            fontSize = getDisplayService().getFontSize(16f).sp,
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

@Composable
private fun MileageRecordToggleItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    // The minimum width of 54dp keeps the tap area wider than the 30dp toggle image. Like the row,
    // it shows no press indication.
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
        // The checked flag picks between the two toggle drawables. The label colour does not
        // change with the state.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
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
            fontSize = getDisplayService().getFontSize(9f).sp,
            softWrap = false,
            maxLines = 1,
            style = createFormCompactTextStyle
        )
    }
}

/**
 * These are plain substring checks, and any single match is enough. For example, a carMotor
 * containing "插电" gives true even when energyType is empty. Both fields empty give false.
 */
private fun resolveMileageRecordIsXny(energyType: String, carMotor: String): Boolean {
    return energyType.contains("新能源") ||
        carMotor.contains("纯电") ||
        carMotor.contains("插电") ||
        carMotor.contains("增程")
}

/**
 * Builds "date system", either part alone, or an empty string. For billType "新车", a non-blank
 * departureDate X gives "X出厂", and a blank one gives no date part, so the result is the car system
 * alone. Other bill types use firstLicenceDate. For carType "卡车货车", truckType T and carSystem S
 * give "T S", T alone gives T, and a blank T leaves S.
 */
private fun buildMileageRecordCarTip(bill: BillDetail): String {
    val billType = bill.billType.trim()
    val carType = bill.carType.trim()
    val firstLicenceDate = bill.firstLicenceDate.trim()
    val departureDate = bill.departureDate.trim()
    var carSystem = bill.carSystem.trim()
    val truckType = bill.truckType.trim()
    val displayFirstLicenceDate = when {
        billType == "新车" && departureDate.isNotBlank() -> departureDate + "出厂"
        billType == "新车" || firstLicenceDate.isBlank() -> ""
        else -> firstLicenceDate
    }
    if (carType == "卡车货车") {
        carSystem = when {
            truckType.isNotBlank() && carSystem.isNotBlank() -> "$truckType $carSystem"
            truckType.isNotBlank() -> truckType
            else -> carSystem
        }
    }
    return when {
        displayFirstLicenceDate.isNotBlank() && carSystem.isNotBlank() -> displayFirstLicenceDate + " " + carSystem
        displayFirstLicenceDate.isNotBlank() -> displayFirstLicenceDate
        else -> carSystem
    }
}

/**
 * A map payload prefers "mileagerecord", then "value". A key present with a null value falls
 * through to the next, and if both are null the result is "". Any other payload is converted
 * directly.
 */
private fun Any?.asMileageRecordRouteValue(): String {
    val map = asMileageRecordMap()
    if (map != null) {
        return (map["mileagerecord"] ?: map["value"]).asMileageRecordString()
    }
    return asMileageRecordString()
}

/**
 * Keys become strings, so a null key turns into "". If two keys stringify the same, mapKeys keeps
 * the later entry.
 */
private fun Any?.asMileageRecordMap(): Map<String, Any?>? {
    return (this as? Map<*, *>)?.mapKeys { entry -> entry.key?.toString().orEmpty() }
}

private fun Any?.asMileageRecordString(default: String = ""): String = when (this) {
    null -> default
    is String -> this
    is Number -> toString()
    is Boolean -> if (this) "true" else "false"
    else -> toString()
}

/**
 * A Double is truncated, so 3.9 gives 3. Strings are not trimmed, so " 42" gives the default. A
 * null or any other type also gives the default.
 */
private fun Any?.asMileageRecordLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    else -> default
}
