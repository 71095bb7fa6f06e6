/*
 * Connects the shenpi select page's state holders to two app-wide events and offers a refresh
 * shortcut. registerShenpiEvents runs inside a DisposableEffect and subscribes to
 * "select-shenpi.proposer" and "select-shenpi.approver" through EventUtil. Each subscription hands
 * the payload and all the page's holders to a private handler. That handler forwards them
 * unchanged to applyProposerPayload or applyApproverPayload, so a payload writes directly into
 * what the page shows. refreshAll calls refresh with the same holders and three fixed trailing
 * values.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.select.statistics.SelectStatisticsData
import cn.valrorio.book.pages.book.shenpi.select.statistics.SelectStatistics
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.shenpi.select.item.toSelectItemData
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.GifResourceImage
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.services.displayService
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level copy of the last applied filter, so it outlives this page's Compose state. Every path
 * that changes the filter writes it here, and openPersonSelector writes it before navigating away.
 */
private var cachedSelectParam: SelectParam? = null

/**
 * This is an extension on DisposableEffectScope and returns the onDispose result, so it can only
 * run as the last expression of a DisposableEffect block. condition comes in as a read-only State,
 * so the handlers can read the current condition but cannot replace it through this parameter.
 */
internal fun DisposableEffectScope.registerShenpiEvents(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
): DisposableEffectResult {
    // Each event handler receives every state holder, so a payload can change the list, the
    // paging, the search and the sheet state together.
    val proposerSub = EventUtil.on<Any>("select-shenpi.proposer") { payload ->
        proposerEventHandler(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
    }
    // The approver subscription copies the proposer one and differs only in the event name and
    // target handler. Both ids are kept so that each can be removed on its own.
    val approverSub = EventUtil.on<Any>("select-shenpi.approver") { payload ->
        approverEventHandler(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
    }
    // Both subscriptions are removed when the effect leaves composition. Otherwise the handlers
    // would keep writing into state holders that are no longer shown.
    return onDispose {
        // EventUtil.off takes the id that EventUtil.on returned. If either call is dropped, that
        // handler stays registered after the effect is disposed.
        EventUtil.off(proposerSub)
        EventUtil.off(approverSub)
    }
}

/**
 * The payload arrives as Any? and is not inspected here. It goes, with every holder in the same
 * order, to applyProposerPayload, which alone decides how a payload of any type, or null, is
 * applied.
 */
private fun proposerEventHandler(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
    payload: Any?,
) {
    applyProposerPayload(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
}

/**
 * This handler matches proposerEventHandler except that it targets applyApproverPayload. The
 * approver event therefore uses the same holders and the same argument order.
 */
private fun approverEventHandler(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
    payload: Any?,
) {
    applyApproverPayload(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
}

/**
 * refreshAll takes no condition and no payload. It hands its own parameters to refresh in the same
 * order they are declared here and adds three literals at the end.
 */
private fun refreshAll(
    scope: CoroutineScope,
    items: MutableState<List<SelectListItem>>,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
) {
    // The trailing false, null and true are fixed here, so every caller of refreshAll gets the
    // same values. A caller that needs different ones has to call refresh directly.
    refresh(scope, items, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, false, null, true)
}

