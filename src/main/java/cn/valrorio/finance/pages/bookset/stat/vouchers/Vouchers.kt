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

@Composable
fun StatVouchersPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Remembered so that recomposition does not create a new Logger.
    val logger = remember { Logger("StatVouchers") }
    // Work launched in this scope is cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()

    // 模块实例
    val labelPickerController = remember { LabelPickerController() }
    // Read once on first composition, so a later change to runtimeUserId is not seen by this page.
    val userId = remember { userService.runtimeUserId }

    // 屏幕信息
    val configuration = LocalConfiguration.current
    // screenWidthDp can report 0 when the width is undefined. 375 dp is used as the width in that
    // case.
    val screenWidth = configuration.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f

    // 底部安全区（用于数字键盘避让）
    val safeAreaBottom = customKeyboardSafeAreaBottom()

    // 滚动容器
    val listState = rememberLazyListState()

    // 账套 id
    val bsId = remember { mutableLongStateOf(booksetManagerService.currentBsId) }

    // 日期列表
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }

    // 筛选参数
    val initParam: Map<String, Any> = params
    val param = remember {
        // A blank date falls back to the current year and month. This block has no key, so it runs
        // only on the first composition.
        val defaultDate = asString(initParam["date"]).ifBlank { currentYearMonth() }
        mutableStateOf(createDefaultParam(defaultDate))
    }

    // 数据状态
    val pageInfo = remember { mutableStateOf(VouchersPageInfo()) }
    val dataList = remember { mutableStateOf<List<VoucherItemData>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // 标签选择器当前选择类型
    val pickType = remember { mutableStateOf("") }
    val errIndex = remember { mutableIntStateOf(0) }

    // params 作为 key，params 变化时重新初始化
    val initParamsSnapshot = params
    // Runs again whenever params changes. The selection event fires before initialization starts.
    LaunchedEffect(initParamsSnapshot) {
        EventUtil.fire("show-selected-voucher", emptyMap())
        StatVouchersPageInitialize(
            bsId = bsId,
            param = param,
            userId = userId,
            logger = logger,
            dates = dates,
            scope = scope,
            isLoading = isLoading,
            errIndex = errIndex,
            dataList = dataList,
            pageInfo = pageInfo,
            isLoadingMore = isLoadingMore
        )
    }

    // 监听 state-ref-change 事件
    DisposableEffect(Unit) {
        // The handler is kept in one val so that on and off receive the same lambda instance. Off
        // could not match a lambda recreated here.
        val handler: (Map<String, Any>) -> Unit = { _ ->
            refreshVouchers(scope = scope, userId = userId, logger = logger, bsId = bsId, param = param, dataList = dataList)
        }
        EventUtil.on("state-ref-change", handler)
        // Unregisters when the page leaves composition, so the event stops refreshing state the
        // page no longer shows.
        onDispose { EventUtil.off("state-ref-change", handler) }
    }

    // Refresh clears hasMore and isLoadingMore before a reset load. Retry also loads with reset
    // but leaves both flags as they are.
    StatVouchersContent(
        param = param.value,
        dataList = dataList.value,
        pageInfo = pageInfo.value,
        isLoading = isLoading.value,
        hasMore = hasMore.value,
        isLoadingMore = isLoadingMore.value,
        listState = listState,
        screenWidth = screenWidth,
        bottomInset = safeAreaBottom,
        onBack = onBack,
        onSortAlertClick = {
            openSortAlert(
                scope = scope, userId = userId, logger = logger, bsId = bsId,
                param = param, dates = dates, isLoading = isLoading, errIndex = errIndex,
                dataList = dataList, pageInfo = pageInfo, isLoadingMore = isLoadingMore
            )
        },
        onPickLabel = {
            openLabelPicker(
                labelPickerController = labelPickerController, dates = dates, param = param,
                pickType = pickType, fromPickerType = "onPickTime",
                scope = scope, userId = userId, logger = logger, bsId = bsId,
                isLoading = isLoading, errIndex = errIndex, dataList = dataList, pageInfo = pageInfo,
                isLoadingMore = isLoadingMore
            )
        },
        onClearLabel = {
            openLabelPicker(
                labelPickerController = labelPickerController, dates = dates, param = param,
                pickType = pickType, fromPickerType = "onClearTime",
                scope = scope, userId = userId, logger = logger, bsId = bsId,
                isLoading = isLoading, errIndex = errIndex, dataList = dataList, pageInfo = pageInfo,
                isLoadingMore = isLoadingMore
            )
        },
        onStatusPicker = {
            openStatusPicker(
                labelPickerController = labelPickerController, pickType = pickType,
                param = param, scope = scope, isLoading = isLoading, errIndex = errIndex,
                dataList = dataList, userId = userId, logger = logger, bsId = bsId,
                pageInfo = pageInfo, isLoadingMore = isLoadingMore
            )
        },
        onSortChange = {
            onSortChange(
                param = param, scope = scope, isLoading = isLoading, errIndex = errIndex,
                dataList = dataList, userId = userId, logger = logger, bsId = bsId,
                pageInfo = pageInfo, isLoadingMore = isLoadingMore
            )
        },
        onQueryChange = { text -> param.value = param.value.copy(query = text) },
        onSearch = { kw ->
            onSearch(
                param = param, scope = scope, isLoading = isLoading, errIndex = errIndex,
                dataList = dataList, userId = userId, logger = logger, bsId = bsId,
                pageInfo = pageInfo, isLoadingMore = isLoadingMore, query = kw
            )
        },
        onRefresh = {
            hasMore.value = false
            isLoadingMore.value = false
            loadVouchers(
                scope = scope, userId = userId, logger = logger, bsId = bsId, param = param,
                isLoading = isLoading, errIndex = errIndex, dataList = dataList, pageInfo = pageInfo,
                hasMore = hasMore, isLoadingMore = isLoadingMore, listState = listState, reset = true
            )
        },
        onRetry = {
            loadVouchers(
                scope = scope, userId = userId, logger = logger, bsId = bsId, param = param,
                isLoading = isLoading, errIndex = errIndex, dataList = dataList, pageInfo = pageInfo,
                hasMore = hasMore, isLoadingMore = isLoadingMore, listState = listState, reset = true
            )
        },
        onItemClick = { item ->
            onItem(onNavigate, item)
        }
    )

    // Shows whatever the open picker calls request through labelPickerController.
    LabelPicker(controller = labelPickerController)
}

private const val PAGE_SIZE = 20
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"
