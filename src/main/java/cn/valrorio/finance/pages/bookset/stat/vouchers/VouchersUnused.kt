// Kept out of the build (build/sources/finance.txt): event and picker handlers of another version of
// the voucher statistics page (arguments in another order, subscriptionIdUpdate); StatVouchersPage
// wires the handlers in Vouchers.kt directly.
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.interaction.collectIsPressedAsState
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherJourData
import java.util.Calendar
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

// Subscribes to voucher update events while the page is shown.
private fun statVouchersPageLambda58Lambda57(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, dateListState: MutableState<List<String>>, isLoadingState: MutableState<Boolean>, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // Each event launches its own coroutine in the page scope. The handle is kept so that exactly
    // this listener can be removed.
    val handle = EventUtil.on("vouchers.upt") { data: Any? -> scope.launch { subscriptionIdUpdate(data, userId, logger, bsIdState, dateListState, isLoadingState) } }
    // Unsubscribes when the effect leaves, so later events no longer touch this page's state.
    return disposableEffectScope.onDispose { EventUtil.off(handle) }
}

/**
 * Wraps openDatePicker for the start-date field. Every state holder is handed through unchanged
 * and in the same position as in the end-date handler below, so any change to openDatePicker's
 * parameter list has to be mirrored in both wrappers. Because holders and not values are passed,
 * whatever openDatePicker reads or writes through them acts on the page's live state rather than
 * on a copy taken when this handler was created.
 */
private fun statVouchersPageLambda61Lambda60(datePickerController: LabelPickerController, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, pageInfoState: MutableState<VouchersPageInfo>, scope: CoroutineScope, dataListState: MutableState<List<VoucherItemData>>, errIndexState: MutableIntState, isLoadingState: MutableState<Boolean>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingMoreState: MutableState<Boolean>, isRefreshingState: MutableState<Boolean>) {
    // Same picker as the "edate" handler. Only the key passed differs.
    openDatePicker(datePickerController, paramState, dateListState, pageInfoState, scope, dataListState, errIndexState, isLoadingState, userId, logger, bsIdState, isLoadingMoreState, isRefreshingState, "sdate")
}

/**
 * The parameter list matches the start-date handler one for one. Keeping the two bodies identical
 * except for the last argument is what lets both date fields share one picker function.
 */
private fun statVouchersPageLambda63Lambda62(datePickerController: LabelPickerController, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, pageInfoState: MutableState<VouchersPageInfo>, scope: CoroutineScope, dataListState: MutableState<List<VoucherItemData>>, errIndexState: MutableIntState, isLoadingState: MutableState<Boolean>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingMoreState: MutableState<Boolean>, isRefreshingState: MutableState<Boolean>) {
    // The trailing string is the only argument that tells openDatePicker which date field is
    // meant. Passing "sdate" here would make both handlers act on the start date.
    openDatePicker(datePickerController, paramState, dateListState, pageInfoState, scope, dataListState, errIndexState, isLoadingState, userId, logger, bsIdState, isLoadingMoreState, isRefreshingState, "edate")
}

/**
 * Replaces only keywords and keeps the other params. Nothing is reloaded here.
 */
private fun statVouchersPageLambda67Lambda66(paramState: MutableState<VoucherParam>, value: String) { setVoucherParamState(paramState, readParam(paramState).copy(keywords = value)) }

/**
 * Unlike the date-picker handlers, this one hands loadData no refreshing state holder and no
 * picker controller. It does pass listState, which the picker handlers do not. The kind of load
 * reaches loadData only through the isRefresh flag.
 */
private fun statVouchersPageLambda70Lambda69(scope: CoroutineScope, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, listState: LazyListState, pageInfoState: MutableState<VouchersPageInfo>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingState: MutableState<Boolean>, isLoadingMoreState: MutableState<Boolean>) {
    // isRefresh = true marks a refresh. The handler below passes false.
    loadData(scope, paramState, dateListState, errIndexState, dataListState, listState, pageInfoState, userId, logger, bsIdState, isLoadingState, isLoadingMoreState, isRefresh = true)
}

/**
 * This is the non-refresh counterpart of the handler above. It passes the same twelve positional
 * arguments in the same order, so both calls reach loadData with identical state and differ only
 * in the flag.
 */
private fun statVouchersPageLambda72Lambda71(scope: CoroutineScope, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, listState: LazyListState, pageInfoState: MutableState<VouchersPageInfo>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingState: MutableState<Boolean>, isLoadingMoreState: MutableState<Boolean>) {
    // isRefresh is given by name, so the boolean cannot be confused with a positional argument.
    // Here false selects loadData's non-refresh path.
    loadData(scope, paramState, dateListState, errIndexState, dataListState, listState, pageInfoState, userId, logger, bsIdState, isLoadingState, isLoadingMoreState, isRefresh = false)
}
