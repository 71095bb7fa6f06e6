/*
 * Builds the basic-information page of a bill form: it works out which sections and permissions
 * apply from the bill service and the route parameters, then passes them with the callbacks to
 * PageBasicContent. It keeps two pieces of local state: whether the "show more" area is expanded,
 * and a counter that rises each time an automatic VIN decode finishes. The list scroll position is
 * stored per book and bill key, and each distinct change is reported upward. Route values are read
 * through lenient boolean and long parsers, so the route may hold strings, numbers or booleans.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.key
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService

/**
 * When the route has no usable "isShowMore", the page starts expanded for an existing bill (billId
 * > 0) and collapsed for a new one.
 */
@Composable
fun PageBasic(
    modifier: Modifier = Modifier,
    billService: BillService = BillService.getInstance(),
    isShowMoreContentInitialized: Boolean = true,
    initialShowMore: Boolean = billService.routeParams["isShowMore"].asPageBasicBoolean(
        defaultValue = billService.bill.billId > 0
    ),
    isSellCar: Boolean = resolvePageBasicIsSellCar(billService.routeParams),
    initialScrollIndex: Int = 0,
    initialScrollOffset: Int = 0,
    dataVersion: Int = 0,
    vinAutoOpenVersion: Int = 0,
    vinAutoQueryVersion: Int = 0,
    onVinAutoQueryConsumed: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBillBoardClick: () -> Unit = {},
    hasUnsavedVehicleChanges: () -> Boolean = { billService.isModifyBill },
    onSavedAlbumReturned: (Boolean) -> Unit = {},
    onModified: () -> Unit = {},
    onAssessAmountsChanged: () -> Unit = {},
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualCarSystemInputFocusChange: (Boolean) -> Unit = {},
    onShowMoreChange: (Boolean) -> Unit = {},
    onScrollPositionChange: (Int, Int) -> Unit = { _, _ -> },
) {
    // Keyed on initialShowMore, so a new initial value from the caller replaces any local toggle.
    val showMoreState = remember(initialShowMore) { mutableStateOf(initialShowMore) }
    var localIsShowMore by showMoreState
    // Counts finished automatic VIN decodes. It goes up on success and on error, so the content
    // can react to every completed query.
    var vinQueryKey by remember { mutableIntStateOf(0) }
    val pageBasicState = resolvePageBasicState(
        billService = billService,
        routeParams = billService.routeParamsWithTarget(),
        isShowMore = localIsShowMore,
        isShowMoreContentInitialized = isShowMoreContentInitialized,
        isSellCar = isSellCar,
    )

    // Remembered so the lambda keeps the same identity across recompositions until billService or
    // onModified change.
    val onVinAutoDecode = remember(billService, onModified) {
        {
            billService.decodeVin(
                onSuccess = {
                    vinQueryKey += 1
                    onModified()
                },
                onError = { vinQueryKey += 1 }
            )
            // Gives the lambda the type () -> Unit, whatever decodeVin returns.
            Unit
        }
    }

    // Used for license date changes. It decodes without bumping vinQueryKey, and with no onError
    // handler, so only a success calls onModified.
    val onVinAutoDecodeNow = remember(billService, onModified) {
        {
            billService.decodeVin(
                onSuccess = { onModified() },
                onError = null
            )
            Unit
        }
    }

    // Keyed on the state object rather than its value, so the lambda reads the current expansion
    // when it is called. The section is expanded before the selection is forwarded.
    val handleCarSystemSelected = remember(showMoreState, onShowMoreChange, onCarSystemSelected) {
        {
            if (!localIsShowMore) {
                localIsShowMore = true
                onShowMoreChange(true)
            }
            onCarSystemSelected()
        }
    }
    // Ties the scroll position to the current book and bill.
    val bookKey = remember(billService.bill.billId, billService.routeParams) {
        // Falls back to the route's bill id when the bill id is not positive. For example, billId
        // 0 with routeBillId "57" gives page_basic_<bookId>_57.
        val routeBillId = billService.routeParams["routeBillId"].asPageBasicLong(0L)
        "page_basic_${resolvePageBasicBookId(billService)}_${billService.bill.billId.takeIf { it > 0L } ?: routeBillId}"
    }
    // A new list state is created only when the key changes. Negative initial values are clamped
    // to 0.
    val listState = remember(bookKey) {
        LazyListState(
            firstVisibleItemIndex = initialScrollIndex.coerceAtLeast(0),
            firstVisibleItemScrollOffset = initialScrollOffset.coerceAtLeast(0)
        )
    }
    // Lets the long-running collector below call the newest callback without restarting.
    val currentOnScrollPositionChange by rememberUpdatedState(onScrollPositionChange)

    // Restarts only when listState is replaced. distinctUntilChanged drops repeated (index,
    // offset) pairs, so the callback fires once per real scroll change.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                currentOnScrollPositionChange(index, offset)
            }
    }

    ProvideTextStyle(createFormCompactTextStyle) {
        PageBasicContent(
            modifier = modifier,
            listState = listState,
            dataVersion = dataVersion,
            service = billService,
            pageBasicState = pageBasicState,
            onNavigate = onNavigate,
            onBillBoardClick = onBillBoardClick,
            hasUnsavedVehicleChanges = hasUnsavedVehicleChanges,
            onSavedAlbumReturned = onSavedAlbumReturned,
            onVinChanged = onVinAutoDecode,
            onLicenseDateChanged = onVinAutoDecodeNow,
            onAutoBookApplied = onAutoBookApplied,
            onCarSystemSelected = handleCarSystemSelected,
            onManualCarSystemInputFocusChange = onManualCarSystemInputFocusChange,
            vinAutoOpenVersion = vinAutoOpenVersion,
            vinAutoQueryVersion = vinAutoQueryVersion,
            onVinAutoQueryConsumed = onVinAutoQueryConsumed,
            onAssessAmountsChanged = onAssessAmountsChanged,
            showMore = localIsShowMore,
            onShowMoreChange = { expanded ->
                localIsShowMore = expanded
                onShowMoreChange(expanded)
            },
            vinQueryKey = vinQueryKey,
        )
    }
}

/**
 * A bill counts as new when billId <= 0. Assess mode is on if either the bill or the route says
 * so. The sale amount is always shown.
 */
private fun resolvePageBasicState(
    billService: BillService,
    routeParams: Map<String, Any?>,
    isShowMore: Boolean,
    isShowMoreContentInitialized: Boolean,
    isSellCar: Boolean,
): PageBasicState {
    val bill = billService.bill
    val isCreate = bill.billId <= 0L
    val isAssess = bill.isAssess || routeParams["isAssess"].asPageBasicBoolean(false)
    return PageBasicState(
        isStaff = billService.isStaff,
        isCreateBill = isCreate,
        isAssess = isAssess,
        isSellCar = isSellCar,
        isShowMore = isShowMore,
        isShowMoreContentInitialized = isShowMoreContentInitialized,
        isXny = resolvePageBasicIsXny(bill),
        showGetcarInfo = billService.canViewGetcarInfo(),
        showSaleInfo = billService.canViewSaleInfo(),
        showMaintenance = billService.canViewMaintenance(),
        showDetection = billService.showDetection(),
        getDetection = billService.canViewDetection(),
        showCertificatesImg = billService.canViewCertificateImages(),
        showConditionImg = billService.canViewConditionImages(),
        modifyCarImg = billService.canModifyCarImages(),
        modifyCertificatesImg = billService.canModifyCertificateImages(),
        modifyConditionImg = billService.canModifyConditionImages(),
        showSaleMoney = true,
    )
}

/**
 * Any of three route keys can mark the sell-car flow. Keys that are missing or unparsable count as
 * false.
 */
private fun resolvePageBasicIsSellCar(routeParams: Map<String, Any?>): Boolean =
    routeParams["isSellCar"].asPageBasicBoolean(false) ||
        routeParams["sellCar"].asPageBasicBoolean(false) ||
        routeParams["fromSellCar"].asPageBasicBoolean(false)

/**
 * The route's bookId wins. Otherwise the current book of bookService is used.
 */
private fun resolvePageBasicBookId(billService: BillService): Long =
    billService.routeParams["bookId"].asPageBasicLong(bookService.bookId)

/**
 * Joins four bill fields into one string and returns true if any listed keyword appears anywhere
 * in it, even across field boundaries.
 */
private fun resolvePageBasicIsXny(bill: BillDetail): Boolean =
    "${bill.energyType}${bill.carMotor}${bill.carSystem}${bill.huandian}".let { text ->
        text.contains("新能源") ||
            text.contains("纯电动") ||
            text.contains("增程") ||
            text.contains("氢燃料") ||
            text.contains("混") ||
            text.contains("电")
    }

/**
 * A number is true when non-zero after toInt, so 0.5 gives false. A string is trimmed and matched
 * without case, so " Yes " gives true, while "2" falls back to defaultValue.
 */
private fun Any?.asPageBasicBoolean(defaultValue: Boolean): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true", "y", "yes", "on" -> true
        "0", "false", "n", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * A number is truncated by toLong. A string that won't parse, such as "12a", gives defaultValue,
 * as do null and any other type.
 */
private fun Any?.asPageBasicLong(defaultValue: Long): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    else -> defaultValue
}
