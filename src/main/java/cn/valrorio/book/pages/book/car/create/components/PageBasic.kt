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

@Composable
fun PageBasic(
    modifier: Modifier = Modifier,
    billService: BillService = BillService.getInstance(),
    isShowMoreContentInitialized: Boolean = true,
    initialShowMore: Boolean = billService.routeParams["isShowMore"].asPageBasicBoolean(
        fallback = billService.bill.billId > 0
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
    hasUnsavedVehicleChanges: () -> Boolean = { billService.bill.isDirty() },
    onSavedAlbumReturned: (Boolean) -> Unit = {},
    onModified: () -> Unit = {},
    onAssessAmountsChanged: () -> Unit = {},
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualCarSystemInputFocusChange: (Boolean) -> Unit = {},
    onShowMoreChange: (Boolean) -> Unit = {},
    onScrollPositionChange: (Int, Int) -> Unit = { _, _ -> },
) {
    // Keyed on initialShowMore, so a new initial value from the caller throws away the local
    // toggle and starts from the new value.
    val showMoreState = remember(initialShowMore) { mutableStateOf(initialShowMore) }
    var localIsShowMore by showMoreState
    var vinQueryKey by remember { mutableIntStateOf(0) }
    val pageBasicState = resolvePageBasicState(
        service = billService,
        routeParams = billService.routeParamsWithTarget(),
        isShowMore = localIsShowMore,
        isShowMoreContentInitialized = isShowMoreContentInitialized,
        isSellCar = isSellCar,
    )

    // The VIN-change path bumps vinQueryKey on both success and error, so the content sees a new
    // key after every finished decode, failed ones included.
    val onVinAutoDecode = remember(billService, onModified) {
        {
            billService.decodeVin(
                onSuccess = {
                    vinQueryKey += 1
                    onModified()
                },
                onError = { vinQueryKey += 1 }
            )
            Unit
        }
    }

    // The license-date path leaves vinQueryKey alone and passes no error handler, so a failed
    // decode changes nothing here.
    val onVinAutoDecodeNow = remember(billService, onModified) {
        {
            billService.decodeVin(
                onSuccess = { onModified() },
                onError = null
            )
            Unit
        }
    }

    // Selecting a car system always opens the extra section first and reports the change only when
    // it was closed, so the parent is not told twice.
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
        // Uses the saved bill id when it is positive and otherwise falls back to routeBillId,
        // which defaults to 0 when the route has none.
        val routeBillId = billService.routeParams["routeBillId"].asPageBasicLong(0L)
        "page_basic_${resolvePageBasicBookId(billService)}_${billService.bill.billId.takeIf { it > 0L } ?: routeBillId}"
    }
    // Keyed on bookKey, so switching to another book or bill builds a fresh list state seeded from
    // the initial index and offset; negative values are clamped to 0 because a list position
    // cannot be negative.
    val listState = remember(bookKey) {
        LazyListState(
            firstVisibleItemIndex = initialScrollIndex.coerceAtLeast(0),
            firstVisibleItemScrollOffset = initialScrollOffset.coerceAtLeast(0)
        )
    }
    // Holds the newest callback so the long-running effect below reports to it without being
    // restarted when the caller passes a new lambda.
    val currentOnScrollPositionChange by rememberUpdatedState(onScrollPositionChange)

    // Restarts only when listState is replaced. distinctUntilChanged reports each index and offset
    // pair once, so a recomposition with the same position sends nothing.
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
