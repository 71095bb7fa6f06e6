/*
 * Renders and drives the maintenance-record row of the car creation form: a row that opens the
 * maintenance page, with two visibility toggles for staff and customers laid over it. Maintain
 * takes its starting values from BillService by default and keeps local copies in Compose state,
 * so edits show at once. It reports changes through its callbacks and through
 * billService.markModified and markCarCreateLocalChildUpdated. Opening the page registers a
 * one-shot EventUtil listener whose id travels in the navigation params; the reply updates the URL
 * and then removes the listener. Private helpers build the car summary text and coerce loosely
 * typed route values.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Every default is read from billService when the caller omits that argument, so on each such call
 * they reflect the current bill. bookId prefers routeParams["bookId"] and falls back to
 * bookService.bookId when that value is missing or not numeric. The default callbacks write
 * straight into billService.bill, and onPermissionDenied shows the read-only tip.
 */
@Composable
fun Maintain(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    maintenanceUrl: String = billService.bill.maintenanceUrl,
    showStaffMaintain: Boolean = billService.bill.showStaffMaintain,
    showCustomerMaintain: Boolean = billService.bill.showCustomerMaintain,
    bookId: Long = billService.routeParams["bookId"].asMaintainLong(bookService.bookId),
    isXny: Boolean = resolveMaintainIsXny(billService.bill.energyType, billService.bill.carMotor),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    modifyMaintenance: Boolean = billService.canModifyMaintenance(),
    overviewAuth: Boolean = billService.overviewAuth(),
    target: Map<String, Any?>? = billService.targetParams(),
    closed: Boolean = billService.bill.closed,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onMaintenanceUrlChange: (String) -> Unit = { value -> billService.bill.maintenanceUrl = value },
    onMaintainStatusChange: (Boolean, Boolean) -> Unit = { staff, customer ->
        billService.bill.showStaffMaintain = staff
        billService.bill.showCustomerMaintain = customer
    },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    val scope = rememberCoroutineScope()
    // The listener and the coroutines below run after composition, so they read these wrappers to
    // reach the newest lambdas rather than the ones captured on the first composition.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnMaintenanceUrlChange by rememberUpdatedState(onMaintenanceUrlChange)
    val latestOnMaintainStatusChange by rememberUpdatedState(onMaintainStatusChange)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Any one of the three permissions being false blocks both toggles. Opening the maintenance
    // page is not blocked; the flags are only forwarded to it.
    val permissionDenied = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // Each copy is rebuilt whenever its parameter changes. Between such changes, local edits show
    // immediately without waiting for the caller to pass a new value.
    val currentMaintenanceUrlState = remember(maintenanceUrl) { mutableStateOf(maintenanceUrl) }
    val currentMaintenanceUrl = currentMaintenanceUrlState.value
    val currentShowStaffMaintainState = remember(showStaffMaintain) { mutableStateOf(showStaffMaintain) }
    val currentShowStaffMaintain = currentShowStaffMaintainState.value
    val currentShowCustomerMaintainState = remember(showCustomerMaintain) { mutableStateOf(showCustomerMaintain) }
    val currentShowCustomerMaintain = currentShowCustomerMaintainState.value
    // Set while a status request for a saved bill is in flight, so repeated taps are ignored until
    // it finishes.
    val isStatusUpdatingState = remember { mutableStateOf(false) }
    // These hold the id of the pending listener and the id returned by EventUtil.on for it. A
    // blank value means nothing is registered.
    val callbackIdState = remember { mutableStateOf("") }
    val subscriptionIdState = remember { mutableStateOf("") }

    // Removes a listener still waiting for a reply when the component leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            if (callbackIdState.value.isNotBlank()) {
                // A blank subscription id is passed to EventUtil.off as null.
                EventUtil.off(callbackIdState.value, subscriptionIdState.value.ifBlank { null })
            }
        }
    }

    LaunchedEffect(maintenanceUrl) {
        currentMaintenanceUrlState.value = maintenanceUrl
    }
    LaunchedEffect(showStaffMaintain, showCustomerMaintain) {
        currentShowStaffMaintainState.value = showStaffMaintain
        currentShowCustomerMaintainState.value = showCustomerMaintain
    }

    // The local state, the caller's callback and onModified are always updated together, in that
    // order.
    fun updateMaintenanceUrl(url: String) {
        currentMaintenanceUrlState.value = url
        latestOnMaintenanceUrlChange(url)
        latestOnModified()
    }

    fun openMaintenancePage() {
        // Drop the listener of a previously opened page before registering a new one
        if (callbackIdState.value.isNotBlank()) {
            EventUtil.off(callbackIdState.value, subscriptionIdState.value.ifBlank { null })
        }
        // The id embeds the current time in milliseconds, which keeps each page opening's event
        // name separate from the earlier ones.
        val callbackId = "car_create_maintenance_cb_${System.currentTimeMillis()}"
        // Declared before EventUtil.on so the listener body can capture it and unregister itself
        // once the reply arrives.
        var subscriptionId = ""
        subscriptionId = EventUtil.on(callbackId) { result ->
            updateMaintenanceUrl(
                result.asMaintainRouteValue()
            )
            billService.markModified()
            markCarCreateLocalChildUpdated()
            EventUtil.off(callbackId, subscriptionId)
            // The shared state is cleared only if it still names this listener; a newer page
            // opening may already have replaced it.
            if (callbackIdState.value == callbackId) {
                callbackIdState.value = ""
                subscriptionIdState.value = ""
            }
        }
        callbackIdState.value = callbackId
        subscriptionIdState.value = subscriptionId
        // The same id is sent under both "event" and "callbackId". "maintenanceUrl" carries the
        // local copy, so an edit not yet passed back by the caller still reaches the page.
        // "target" is added only when targetParams returned a map.
        latestOnNavigate(
            MAINTENANCE_ROUTE,
            mutableMapOf<String, Any?>(
                "type" to "\u4fee\u6539",
                "billId" to billService.bill.billId,
                "bookId" to bookId,
                "carSystem" to buildMaintainCarTip(billService.bill),
                "isXny" to isXny,
                "maintenanceUrl" to currentMaintenanceUrlState.value,
                "canModifyInfo" to canModifyInfo,
                "modifyMaintenance" to modifyMaintenance,
                "overviewAuth" to overviewAuth,
                "event" to callbackId,
                "callbackId" to callbackId,
                "closed" to closed
            ).apply {
                if (target != null) {
                    put("target", target)
                }
            }
        )
    }

    // Used by both toggle paths, and only after the next values are known to be final.
    fun applyMaintainStatus(staffMaintain: Boolean, customerMaintain: Boolean) {
        currentShowStaffMaintainState.value = staffMaintain
        currentShowCustomerMaintainState.value = customerMaintain
        latestOnMaintainStatusChange(staffMaintain, customerMaintain)
        billService.markModified()
        markCarCreateLocalChildUpdated()
    }

    // Index 1 toggles the customer switch; any other index toggles the staff switch.
    fun toggleMaintainStatus(index: Int) {
        if (permissionDenied) {
            latestOnPermissionDenied()
            return
        }
        if (isStatusUpdatingState.value) {
            return
        }
        val actionType = if (index == 1) 1 else 0
        var nextStaffMaintain = currentShowStaffMaintainState.value
        var nextCustomerMaintain = currentShowCustomerMaintainState.value
        // Hiding from staff also hides from customers; showing to customers also shows to staff
        if (actionType == 0) {
            nextStaffMaintain = !nextStaffMaintain
            if (!nextStaffMaintain) {
                nextCustomerMaintain = false
            }
        } else {
            nextCustomerMaintain = !nextCustomerMaintain
            if (nextCustomerMaintain) {
                nextStaffMaintain = true
            }
        }
        // An unsaved bill only keeps the status locally
        if (billService.bill.billId <= 0) {
            // No network call is made here; only the default record permission is re-synced in the
            // background.
            applyMaintainStatus(nextStaffMaintain, nextCustomerMaintain)
            scope.launch {
                billService.syncRecordDefaultPermission()
            }
            return
        }
        // The next values were computed before the request started. They are applied only when the
        // server reports success, so a failure leaves the switches unchanged.
        isStatusUpdatingState.value = true
        scope.launch {
            try {
                // Only the action type is sent. The server-side result is assumed to match the
                // locally computed next values.
                val success = billService.modifyMaintainStatus(actionType)
                if (!success) {
                    Uni.showFailToast("\u8bbe\u7f6e\u5931\u8d25")
                    return@launch
                }
                applyMaintainStatus(nextStaffMaintain, nextCustomerMaintain)
                billService.syncRecordDefaultPermission()
                // The toast reflects the switch that was tapped, not the one changed as a side
                // effect.
                val opened = if (actionType == 0) nextStaffMaintain else nextCustomerMaintain
                Uni.showSuccessToast(if (opened) "\u5df2\u5f00\u542f" else "\u5df2\u5173\u95ed")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            } finally {
                // Runs on success, failure and cancellation alike, so the toggles cannot stay
                // locked.
                isStatusUpdatingState.value = false
            }
        }
    }

    MaintainContent(
        modifier = modifier,
        hasMaintenanceUrl = currentMaintenanceUrl.trim().isNotEmpty(),
        showStaffMaintain = currentShowStaffMaintain,
        showCustomerMaintain = currentShowCustomerMaintain,
        onOpenMaintenance = ::openMaintenancePage,
        onToggleStaffMaintain = {
            toggleMaintainStatus(0)
        },
        onToggleCustomerMaintain = {
            toggleMaintainStatus(1)
        }
    )
}

@Composable
private fun MaintainContent(
    modifier: Modifier,
    hasMaintenanceUrl: Boolean,
    showStaffMaintain: Boolean,
    showCustomerMaintain: Boolean,
    onOpenMaintenance: () -> Unit,
    onToggleStaffMaintain: () -> Unit,
    onToggleCustomerMaintain: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The row fills the Box and takes its height from its own content. The overlay below
            // is sized to the same bounds.
            MaintainRow(
                hasMaintenanceUrl = hasMaintenanceUrl,
                onClick = onOpenMaintenance
            )
            // Drawn on top of the row, so taps on a toggle reach the toggle's clickable. Taps
            // elsewhere fall through to the row and open the page.
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MaintainToggleItem(
                        checked = showStaffMaintain,
                        label = "\u5e97\u94fa\u6210\u5458\u67e5\u770b",
                        onClick = onToggleStaffMaintain
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    MaintainToggleItem(
                        checked = showCustomerMaintain,
                        label = "\u5ba2\u6237\u67e5\u770b",
                        onClick = onToggleCustomerMaintain
                    )
                }
            }
        }
    }
}

@Composable
private fun MaintainRow(
    hasMaintenanceUrl: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // With no indication set, this pressed flag switching the background colour is the only visual
    // feedback on a tap.
    val pressed = collectIsPressedWithQuickTapAsState(interactionSource).value
    val rowBackground = colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .background(rowBackground)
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
                painter = painterResource(R.drawable.maintenance_icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "\u7ef4\u4fdd\u8bb0\u5f55",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The spacer and the status text split the leftover width evenly. The status text
        // therefore gets at most half of it and is ellipsized on one line.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (hasMaintenanceUrl) "\u67e5\u770b" else "\u672a\u4e0a\u4f20",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasMaintenanceUrl) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

@Composable
private fun MaintainToggleItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    // Its own source with no indication, so a tap gives no ripple; only the image changes after
    // the state updates.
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
        // toggle2 is shown when checked and toggle1 otherwise.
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
            fontSize = displayService.getFontSize(9f).sp,
            softWrap = false,
            maxLines = 1,
            style = createFormCompactTextStyle
        )
    }
}

private const val MAINTENANCE_ROUTE = "pages/book/car/maintenance/maintenance"

/**
 * Example: with a billType other than the one tested first, firstLicenceDate "2020-05" and
 * carSystem "X", the result is "2020-05 X". Every field is trimmed first, and if all of them are
 * blank the result is "".
 */
private fun buildMaintainCarTip(bill: BillDetail): String {
    val billType = bill.billType.trim()
    val carType = bill.carType.trim()
    val markDate = bill.firstLicenceDate.trim()
    val departureDate = bill.departureDate.trim()
    var carSystem = bill.carSystem.trim()
    val truckType = bill.truckType.trim()
    // For that one billType, or when firstLicenceDate is blank, the date part becomes
    // departureDate plus a fixed suffix. That happens only for that billType with a non-blank
    // departureDate; in every other case the date part is empty.
    val resolvedMarkDate = if (billType == "新车" || markDate.isBlank()) {
        if (billType == "新车" && departureDate.isNotBlank()) "${departureDate}出厂" else ""
    } else {
        markDate
    }
    when (carType) {
        "卡车货车" -> {
            // For this carType, truckType and carSystem are joined with a space when both are
            // present; otherwise whichever one is non-blank is used.
            carSystem = if (truckType.isNotBlank() && carSystem.isNotBlank()) {
                "$truckType $carSystem"
            } else {
                truckType.ifBlank { carSystem }
            }
        }

        "私家车" -> carType == "私家车"
        "摩托车" -> carType == "摩托车"
    }
    // The date part and carSystem are joined the same way: with a space when both are present,
    // otherwise whichever is non-blank.
    return if (resolvedMarkDate.isNotBlank() && carSystem.isNotBlank()) {
        "$resolvedMarkDate $carSystem"
    } else {
        resolvedMarkDate.ifBlank { carSystem }
    }
}

/**
 * True when energyType contains the first literal or carMotor contains any of the other three.
 */
private fun resolveMaintainIsXny(energyType: String, carMotor: String): Boolean =
    energyType.contains("新能源") || carMotor.contains("纯电") || carMotor.contains("插电") || carMotor.contains("增程")

// The maintenance page may answer with a plain value or a map holding it
private fun Any?.asMaintainRouteValue(): String {
    val map = asMaintainMap()
    if (map != null) {
        // Keys are tried in the order shown. If none of them is present, null becomes "". Example:
        // {"value": 5} gives "5".
        return (map["maintenanceUrl"] ?: map["maintenance"] ?: map["value"]).asMaintainString()
    }
    return asMaintainString()
}

private fun Any?.asMaintainMap(): Map<String, Any?>? {
    if (this !is Map<*, *>) {
        return null
    }
    // A null key becomes "". When two keys have the same string form, such as 1 and "1", the entry
    // that comes later wins.
    return entries.associate { (key, value) -> (key?.toString() ?: "") to value }
}

/**
 * Only null uses defaultValue. Every other value goes through its toString form, so Boolean gives
 * "true" or "false".
 */
private fun Any?.asMaintainString(defaultValue: String = ""): String = when (this) {
    null -> defaultValue
    is String -> this
    is Number -> toString()
    is Boolean -> if (this) "true" else "false"
    else -> toString()
}

/**
 * Example: 3.9 gives 3, because toLong drops the fraction; "12" gives 12; "abc", null and any
 * non-numeric type give defaultValue.
 */
private fun Any?.asMaintainLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
}
