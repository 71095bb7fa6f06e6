package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.VinController
import cn.valrorio.common.components.VinResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

private const val VIN_CAR_DETAILS_ROUTE = "pages/book/car/car-details/car-details"

private const val VIN_DRIVING_LICENSE_ROUTE = "pages/discover/driving_license/driving_license"

private const val VIN_DUPLICATE_CAR_ROUTE = "pages/book/car/create/create"

private const val VIN_LICENSE_ROUTE = "pages/discover/vin_license/vin_license"

private val vinLogger = Logger("CarCreateVin")

private val carCreateOcrScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/**
 * 车辆创建页 VIN 载体字段。
 */
@Composable
fun Vin(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carVIN: String = billService.bill.carVIN,
    carType: String = billService.bill.carType.ifBlank { "私家车" },
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onVinChange: (String) -> Unit = { value ->
        billService.bill.carVIN = value
        billService.bill.carCode = ""
    },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = { billService.getBillData()?.vinSearchedOnce = 1 },
    onModified: () -> Unit = {},
    ocrEventKey: String = "car-create.ocr",
    consumePendingOcrOnAppear: Boolean = false,
    autoOpenRequestKey: Int = 0,
    autoQueryRequestKey: Int = 0,
    onAutoQueryConsumed: () -> Unit = {},
) {
    // The callbacks are read through updated state so the long-lived effects and keyboard handlers
    // always invoke the newest lambdas without restarting.
    val latestOnVinChange by rememberUpdatedState(onVinChange)

    val latestOnNavigate by rememberUpdatedState(onNavigate)

    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    val latestOnModified by rememberUpdatedState(onModified)

    val latestOnAutoQueryConsumed by rememberUpdatedState(onAutoQueryConsumed)

    val scope = rememberCoroutineScope()

    val controller = remember { VinController() }

    // A blank key falls back to the default OCR event key, so scan results always have a channel
    // to arrive on.
    val resolvedOcrEventKey = ocrEventKey.ifBlank { "car-create.ocr" }

    // Keyed on carVIN so a new value from the bill resets the displayed text at once; committedVin
    // below is not keyed and only moves when no edit is in progress.
    var currentVin by remember(carVIN) {
        mutableStateOf(normalizeVinValue(carVIN))
    }

    var committedVin by remember {
        mutableStateOf(normalizeVinValue(carVIN))
    }

    var isVinEditing by remember { mutableStateOf(false) }

    // Editing is allowed only when all three permissions hold; any one missing disables both
    // typing and scanning.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    DisposableEffect(billService, resolvedOcrEventKey, consumePendingOcrOnAppear) {
        onDispose { }
    }

    // Outside edits always refresh the visible text, but the committed baseline is only replaced
    // when the user is not editing, so a later cancel still restores the value from before that
    // edit began.
    LaunchedEffect(carVIN) {
        val normalized = normalizeVinValue(carVIN)
        currentVin = normalized
        if (!isVinEditing) {
            committedVin = currentVin
        }
    }

    LaunchedEffect(autoOpenRequestKey) {
        // Auto-open only applies to a bill that has not been saved yet (billId of zero or less); a
        // key of 0 means no request. The text is reloaded from the bill before the keyboard opens.
        if (autoOpenRequestKey > 0 && billService.bill.billId <= 0L) {
            currentVin = normalizeVinValue(billService.bill.carVIN)
            // A short pause before opening the keyboard so it is requested after this frame's
            // composition rather than during it.
            delay(80)
            openVinKeyboard(
                disabled = disabled,
                service = billService,
                controller = controller,
                onPermissionDenied = latestOnPermissionDenied,
                committedVin = { committedVin },
                isVinEditing = { isVinEditing },
                currentVin = { currentVin },
            )
        }
    }

    LaunchedEffect(autoQueryRequestKey) {
        // Auto-query runs only for an unsaved bill and only when the bill already holds a
        // non-blank VIN; the result is marked with 1 and flagged as an automatic query.
        if (autoQueryRequestKey > 0 && billService.bill.billId <= 0L) {
            val normalized = normalizeVinValue(billService.bill.carVIN)
            if (normalized.isNotBlank()) {
                currentVin = normalized
                submitVin(
                    scope = scope,
                    committedVin = { committedVin },
                    isVinEditing = { isVinEditing },
                    service = billService,
                    onNavigate = latestOnNavigate,
                    currentVin = { currentVin },
                    onVinChange = latestOnVinChange,
                    onModified = latestOnModified,
                    vinResult = VinResult(normalized, 1),
                    autoQuery = true,
                )
            }
            // The request is acknowledged even when the VIN was blank and nothing was submitted,
            // so the caller can reset the key and the same request is not retried.
            latestOnAutoQueryConsumed()
        }
    }

    val vinText = currentVin

    // Only a private car with an identified car system counts as private for display; the private
    // check further down ignores the car system.
    val isPrivate = carType == "私家车" && billService.bill.carSystem.isNotBlank()

    VinContent(
        modifier = modifier,
        vinText = vinText,
        carType = carType,
        isWholesale = isWholesale,
        isPrivate = isPrivate,
        onTapVin = {
            openVinKeyboard(
                disabled = disabled,
                service = billService,
                controller = controller,
                onPermissionDenied = latestOnPermissionDenied,
                committedVin = { committedVin },
                isVinEditing = { isVinEditing },
                currentVin = { currentVin },
            )
        },
        onScanVin = {
            openScanVin(
                disabled = disabled,
                onPermissionDenied = latestOnPermissionDenied,
                ocrEventKey = resolvedOcrEventKey,
                onNavigate = latestOnNavigate,
            )
        },
        onOpenCarDetails = {
            billService.bill.carCode.takeIf { it.isNotBlank() }?.let { carCode ->
                val valueMap = mutableMapOf<String, Any?>(
                    "carCode" to carCode,
                    "title" to "车辆详情"
                )
                // Bill fields are merged after the defaults, so a carCode or title key in the bill
                // data replaces those values.
                billService.getBillData()?.let { bill ->
                    valueMap.putAll(bill)
                }
                latestOnNavigate(VIN_CAR_DETAILS_ROUTE, valueMap)
            }
        },
    )

    // 私家车（含空车型）保存时同时识别车型
    val isPrivateCarType = carType.ifBlank { "私家车" } == "私家车"

    // Saving a private car, including a blank car type, also runs recognition, so the confirm
    // label changes to say so.
    cn.valrorio.common.components.Vin(
        controller = controller,
        value = currentVin,
        confirmText = if (isPrivateCarType) "保存并识别" else "保存",
        showConfirm = true,
        heightFraction = 0.5f,
        recognizeOnConfirm = isPrivateCarType,
        autoShow = false,
        dismissOnConfirm = true,
        onVinChange = { currentVin = it },
        onNavigate = { vinResult ->
            submitVin(
                scope = scope,
                committedVin = { committedVin },
                isVinEditing = { isVinEditing },
                service = billService,
                onNavigate = latestOnNavigate,
                currentVin = { currentVin },
                onVinChange = latestOnVinChange,
                onModified = latestOnModified,
                vinResult = vinResult,
            )
        },
        onModified = { confirmed ->
            if (!confirmed) {
                // Cancelling the keyboard reverts the field to the last committed VIN, so typed
                // but unsaved text never survives a dismiss; the edit flag is cleared in both
                // branches.
                val restored = normalizeVinValue(committedVin)
                currentVin = restored
            }
            isVinEditing = false
        },
    )
}
