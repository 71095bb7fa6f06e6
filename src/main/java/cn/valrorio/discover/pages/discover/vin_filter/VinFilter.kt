/*
 * Loads car models for a vehicle identification number (VIN) from route parameters, lets the user
 * narrow them by tapping filter chips, and hands the chosen model back through events or
 * navigation. Route data flows from a params map to VinFilterRouteParams, then to
 * VinFilterInitialRequest, which picks one of three endpoints; the result lands in one
 * MutableState<VinFilterState> that is passed to every non-composable handler. Chip taps go
 * through onParamClick, requestFilter and requestFilterData, which post the ids saved by the
 * initial load along with the checked filters. The isLoading flag blocks chip taps while a request
 * runs, and ids are set only after the initial load succeeds.
 */
package cn.valrorio.discover.pages.discover.vin_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed to systemService.visitPage when the screen first composes; the visit id it returns is
 * later handed to leavePage.
 */
private const val PAGE_ID = 44
private const val TAG = "[VinFilter]"
/**
 * Destination passed to onNavigate when the screen type is "记录" or "查询".
 */
private const val CAR_DETAILS_ROUTE = "pages/discover/car_details/car_details"

private val logger = Logger("VinFilter")

/**
 * Public entry point; DiscoverVinFilterVinFilterPage and VinFilterPage forward to it with the same
 * arguments, so all three render the same screen.
 */
@Composable
fun DiscoverVinFilterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    VinFilterScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverVinFilterVinFilterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverVinFilterPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun VinFilterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverVinFilterPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun VinFilterScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Tied to the composition, so launched requests and delayed onBack calls are cancelled once
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Handlers outside composition receive this MutableState itself, so each copy they assign
    // triggers recomposition here.
    val uiState = remember { mutableStateOf(VinFilterState()) }
    // Stays 0 if visitPage fails or has not returned before dispose, and leavePage then receives
    // 0.
    val pageVisitId = remember { mutableIntStateOf(0) }

    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) {
        runCatching { systemService.visitPage(PAGE_ID) }
            .onSuccess { pageVisitId.intValue = it }
            .onFailure { error -> logger.error("$TAG visitPage error", error.message.orEmpty()) }
    }

    // Keyed on params, so a new params map starts a fresh load; an empty map shows a failure
    // toast, waits 300 ms and then calls onBack without any request.
    LaunchedEffect(params) {
        if (params.isEmpty()) {
            Uni.showFailToast("参数错误")
            delay(300)
            onBack()
            return@LaunchedEffect
        }
        loadByRoute(
            scope = scope,
            onBack = onBack,
            state = uiState,
            route = params.toVinFilterRouteParams(),
        )
    }
    DisposableEffect(Unit) {
        onDispose {
            // Read inside onDispose rather than captured earlier, so a visit id that arrived after
            // composition is still used.
            val visitId = pageVisitId.intValue
            // This launches on a scope of its own, since the composition scope ends with the page.
            CoroutineScope(Dispatchers.Main).launch { systemService.leavePage(visitId) }
        }
    }

    // Resolved on each recomposition and passed down as plain Color values to the private
    // composables.
    val screenBackground = colorResource(R.color.color_FFFFFF)
    val divideColor = colorResource(R.color.color_DCDCDC)
    val primaryText = colorResource(R.color.color_111111)
    val secondaryText = colorResource(R.color.color_272727)
    val mutedText = colorResource(R.color.color_606060)
    val tagBackground = colorResource(R.color.color_F0F0F0)
    val chipActiveText = colorResource(R.color.color_A40A0A)
    val chipActiveBackground = colorResource(R.color.color_FA5E0E_10)
    val countColor = colorResource(R.color.color_BF2222)
    val priceColor = colorResource(R.color.color_CE1313)

    Column(modifier = Modifier.fillMaxSize().background(screenBackground)) {
        NavBar(
            title = "筛选车型",
            onBackClick = onBack,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(screenBackground),
        ) {
            // With no cars the parameter list fills the whole body; otherwise it takes 0.55 of the
            // height and the result panel takes 0.45.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(if (uiState.value.carList.isEmpty()) 1f else 0.55f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The group index is passed down so a chip tap can find its group in state by
                // position.
                uiState.value.params.forEachIndexed { paramIndex, item ->
                    VinFilterParamRow(
                        item = item,
                        paramIndex = paramIndex,
                        primaryText = primaryText,
                        secondaryText = secondaryText,
                        divideColor = divideColor,
                        tagBackground = tagBackground,
                        chipActiveText = chipActiveText,
                        chipActiveBackground = chipActiveBackground,
                        onParamClick = { targetParamIndex, contentIndex ->
                            onParamClick(uiState, scope, targetParamIndex, contentIndex)
                        },
                    )
                }
            }

            if (uiState.value.carList.isNotEmpty()) {
                VinFilterResultPanel(
                    carList = uiState.value.carList,
                    primaryText = primaryText,
                    mutedText = mutedText,
                    tagBackground = tagBackground,
                    divideColor = divideColor,
                    countColor = countColor,
                    priceColor = priceColor,
                    onCarClick = { index -> onCarClick(scope, onNavigate, uiState, onBack, index) },
                    modifier = Modifier.fillMaxWidth().weight(0.45f),
                )
            }
        }
    }
}

/**
 * Shows a modal with only a confirm button; onBack runs only after confirm, launched in the given
 * scope, so it is skipped if that scope has already been cancelled.
 */
private fun showBackAlert(
    scope: CoroutineScope,
    onBack: () -> Unit,
    content: String,
) {
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = false,
        confirmText = "确定",
        cancelText = "取消",
    ) { result ->
        if (result.confirm) {
            scope.launch {
                onBack()
            }
        }
    }
}

/**
 * Saves the whole result together with the route type and VIN. An empty car list shows the back
 * alert and returns early, so no VIN event is fired; otherwise type "选择" announces the VIN and ids
 * through EventUtil.
 */
private fun handleRequestSuccess(
    uiState: MutableState<VinFilterState>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    route: VinFilterRouteParams,
    data: VinFilterResultData,
) {
    // Ids are the trimmed cheXingId values with blanks dropped, e.g. " 12 ", "" and "7" give
    // ["12", "7"]; requestFilter later sends these as the candidate list.
    val ids = data.carList.mapNotNull { item -> item.cheXingId.trim().takeIf { value -> value.isNotEmpty() } }
    uiState.value = uiState.value.copy(
        type = route.type,
        vin = route.vin,
        ids = ids,
        params = data.params,
        carList = data.carList,
    )
    if (data.carList.isEmpty()) {
        showBackAlert(
            scope = scope,
            onBack = onBack,
            content = "此车架号查到的车型异常，请截图在“我的”页面“欢迎您反馈问题或提建议”里反馈给我们，为您免费重新查询",
        )
        return
    }
    if (route.type == "选择") {
        EventUtil.fire("car-create.updateCarVIN", mapOf("vin" to route.vin, "ids" to ids))
    }
}

/**
 * A route that yields no request gets the "参数错误" alert with no network call. Otherwise the request
 * runs on the IO dispatcher, and the loading indicator and isLoading are cleared on both success
 * and failure before the result is handled.
 */
private fun loadByRoute(
    scope: CoroutineScope,
    onBack: () -> Unit,
    state: MutableState<VinFilterState>,
    route: VinFilterRouteParams,
) {
    val request = route.toInitialRequest()
    if (request == null) {
        showBackAlert(
            scope = scope,
            onBack = onBack,
            content = "参数错误",
        )
        return
    }

    scope.launch {
        // Type and VIN are stored before the request, so onCarClick and later state copies see
        // them even when the load fails.
        state.value = state.value.copy(type = route.type, vin = route.vin, isLoading = true)
        Uni.showLoading("查询中...")
        runCatching {
            withContext(Dispatchers.IO) { requestInitialData(route, request) }
        }.onSuccess { data ->
            Uni.hideLoading()
            state.value = state.value.copy(isLoading = false)
            handleRequestSuccess(state, scope, onBack, route, data)
        }.onFailure { error ->
            Uni.hideLoading()
            state.value = state.value.copy(isLoading = false)
            // VinFilterRequestException carries the server's own message and is not logged; any
            // other error is logged. Both cases show the back alert using the error message, or
            // the fallback text when it is null.
            if (error !is VinFilterRequestException) {
                logger.error("$TAG request initial data error", error.message.orEmpty())
            }
            showBackAlert(
                scope = scope,
                onBack = onBack,
                content = error.message ?: "此车架号查不到车型",
            )
        }
    }
}

/**
 * Ids are read before launch. The toggled params are written to state right away, so the tapped
 * chip shows its new state during the request; success replaces params and cars with the server's
 * copy, while failure leaves the toggled params in place with the car list unchanged.
 */
private fun requestFilter(
    scope: CoroutineScope,
    state: MutableState<VinFilterState>,
    params: List<VinFilterParamItem>,
) {
    val ids = state.value.ids
    scope.launch {
        state.value = state.value.copy(params = params, isLoading = true)
        Uni.showLoading("筛选中...")
        runCatching {
            withContext(Dispatchers.IO) { requestFilterData(ids, params) }
        }.onSuccess { data ->
            Uni.hideLoading()
            state.value = state.value.copy(
                params = data.params,
                carList = data.carList,
                isLoading = false,
            )
        }.onFailure { error ->
            Uni.hideLoading()
            state.value = state.value.copy(isLoading = false)
            logger.error("$TAG request filter data error", error.message.orEmpty())
            Uni.showToast(error.message ?: "筛选失败，请稍后重试")
        }
    }
}

/**
 * Ignores taps while loading and taps on indices outside the current params. Inside the tapped
 * group only one chip can be checked: the tapped one flips and the rest clear. Example: [A✓, B, C]
 * becomes [A, B✓, C] when B is tapped, and tapping B again unchecks all three; other groups are
 * left untouched.
 */
private fun onParamClick(
    state: MutableState<VinFilterState>,
    scope: CoroutineScope,
    paramIndex: Int,
    contentIndex: Int,
) {
    if (state.value.isLoading || paramIndex !in state.value.params.indices) return
    val group = state.value.params[paramIndex]
    if (contentIndex !in group.contents.indices) return

    val currentParams = state.value.params
    val nextParams = currentParams.mapIndexed { groupIndex, item ->
        if (groupIndex != paramIndex) {
            item
        } else {
            item.copy(contents = item.contents.mapIndexed { innerIndex, content ->
                if (innerIndex == contentIndex) {
                    content.copy(checked = !content.checked)
                } else {
                    content.copy(checked = false)
                }
            })
        }
    }
    requestFilter(scope, state, nextParams)
}

/**
 * Builds the display name from carSystem and price, trimmed, so "X" with an empty price gives "X".
 * What happens next depends on the screen type: "选择" and "档案" fire events and go back after 1000
 * ms, "记录" and "查询" navigate to car details, and any other type does nothing.
 */
private fun onCarClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    state: MutableState<VinFilterState>,
    onBack: () -> Unit,
    index: Int,
) {
    // Guards against an index taken from an older list after a filter response has replaced
    // carList.
    if (index !in state.value.carList.indices) return
    val item = state.value.carList[index]
    val name = "${item.carSystem} ${item.price}".trim()

    when (state.value.type) {
        "选择" -> {
            // The payload carries the name plus motor, gearbox, brand, series and model ids of the
            // tapped car.
            EventUtil.fire(
                "car-create.updateCarSystem",
                mapOf(
                    "carSystem" to name,
                    "carMotor" to item.carMotor,
                    "carGearbox" to item.carGearbox,
                    "carBrandId" to item.brandId,
                    "carSeriesId" to item.cheXiId,
                    "carId" to item.cheXingId,
                ),
            )
            scope.launch {
                delay(1000)
                onBack()
            }
        }

        "档案" -> {
            // Only cheXingId is sent for this type.
            val event = mapOf("cheXingId" to item.cheXingId)
            EventUtil.fire("car-infomation.select", event)
            EventUtil.fire("car-infomation.select", event)
            scope.launch {
                delay(1000)
                onBack()
            }
        }

        "记录", "查询" -> {
            val state = state.value
            // Navigates forward instead of going back, sending the car summary and the VIN saved
            // in state.
            onNavigate(
                CAR_DETAILS_ROUTE,
                mapOf(
                    "title" to "vin",
                    "car" to mapOf(
                        "carSystem" to name,
                        "carMotor" to item.carMotor,
                        "carGearbox" to item.carGearbox,
                        "carId" to item.cheXingId,
                    ),
                    "vin" to state.vin,
                ),
            )
        }
    }
}

/**
 * Renders one parameter group: its contentName sits in a fixed 86 dp column and its chips wrap in
 * a FlowRow beside it. A checked chip uses the active colors for background, border and text; an
 * unchecked chip's border matches its background, so it shows no outline.
 */
@Composable
private fun VinFilterParamRow(
    item: VinFilterParamItem,
    paramIndex: Int,
    primaryText: Color,
    secondaryText: Color,
    divideColor: Color,
    tagBackground: Color,
    chipActiveText: Color,
    chipActiveBackground: Color,
    onParamClick: (Int, Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = divideColor)
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 8.dp, top = 4.dp, end = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = item.contentName,
                modifier = Modifier.width(86.dp).padding(start = 8.dp, top = 10.dp),
                color = primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            FlowRow(
                modifier = Modifier.weight(1f).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item.contents.forEachIndexed { contentIndex, content ->
                    val isActive = content.checked
                    // Background, border and clickable come before the padding, so the fill, the
                    // outline and the tap area all include the 14 dp horizontal padding.
                    val chipModifier = Modifier
                        .height(33.dp)
                        .background(
                            color = if (isActive) chipActiveBackground else tagBackground,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = if (isActive) chipActiveText else tagBackground,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .clickable { onParamClick(paramIndex, contentIndex) }
                        .padding(horizontal = 14.dp)

                    Box(
                        modifier = chipModifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = content.content,
                            color = if (isActive) chipActiveText else secondaryText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a count header, e.g. 3 cars read as "筛选出 3 个相似车型", above a scrolling list in which each
 * card reports its index to onCarClick.
 */
@Composable
private fun VinFilterResultPanel(
    carList: List<VinFilterCarItem>,
    primaryText: Color,
    mutedText: Color,
    tagBackground: Color,
    divideColor: Color,
    countColor: Color,
    priceColor: Color,
    onCarClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.background(colorResource(R.color.color_FFFFFF))) {
        HorizontalDivider(thickness = 0.5.dp, color = divideColor)
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "筛选出",
                color = primaryText,
                fontSize = 15.sp,
            )
            Text(
                text = "${carList.size}",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = countColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "个相似车型",
                color = primaryText,
                fontSize = 15.sp,
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
        ) {
            // The top padding is applied before the background inside the 60 dp height, so each
            // card shows as 52 dp with an 8 dp gap above it.
            carList.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .height(60.dp)
                        .padding(top = 8.dp)
                        .background(color = tagBackground, shape = RoundedCornerShape(6.dp))
                        .border(width = 0.5.dp, color = tagBackground, shape = RoundedCornerShape(6.dp))
                        .clickable { onCarClick(index) }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = item.carSystem,
                            modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                            color = primaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = item.price,
                            color = priceColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Icon(symbol = "\uEAC3", iconSize = 16f, iconColor = mutedText)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Chooses the endpoint by requestType: 1 posts the record id for record details, 2 posts the VIN
 * with the token, and any other value posts the ids payload to the byIds search. A response code
 * other than 200 throws VinFilterRequestException with the server msg, or the fallback text when
 * msg is blank.
 */
internal suspend fun requestInitialData(
    route: VinFilterRouteParams,
    request: VinFilterInitialRequest,
): VinFilterResultData {
    val body = when (request.requestType) {
        1 -> httpManager.post<Map<String, Any?>>(
            "packages/get/record/details",
            mapOf("id" to request.recordId, "pkgType" to "车架号查车型"),
        )

        2 -> httpManager.post<Map<String, Any?>>(
            "car/query/vin",
            mapOf("vin" to route.vin, "token" to request.payload),
        )

        else -> httpManager.post<Map<String, Any?>>(
            "car/search/byIds",
            mapOf("ids" to request.payload),
        )
    }
    if (body.responseCode() != 200) {
        throw VinFilterRequestException(body["msg"].asString().ifBlank { "此车架号查不到车型" })
    }
    // The data field is parsed into cars and parameter groups.
    return body["data"].toVinFilterResultData()
}

/**
 * Posts the saved ids as JSON array text together with one filter entry per checked chip,
 * serialized the same way; a non-200 code throws with the server msg or the fallback text.
 */
internal suspend fun requestFilterData(
    ids: List<String>,
    params: List<VinFilterParamItem>,
): VinFilterResultData {
    val body = httpManager.post<Map<String, Any?>>(
        "car/search/byFilter",
        mapOf(
            "list" to ids.toJsonArrayText(),
            "filters" to params.buildFilterList().toFilterJsonArrayText(),
        ),
    )
    if (body.responseCode() != 200) {
        throw VinFilterRequestException(body["msg"].asString().ifBlank { "筛选失败，请稍后重试" })
    }
    return body["data"].toVinFilterResultData()
}

/**
 * A blank type defaults to "选择", and the VIN is trimmed and uppercased, so " lsv1 " becomes
 * "LSV1"; ids come through normalizeIdsPayload and the record id comes from the "id" key.
 */
private fun Map<String, Any?>.toVinFilterRouteParams(): VinFilterRouteParams {
    return VinFilterRouteParams(
        type = this["type"].asString().trim().ifEmpty { "选择" },
        vin = this["vin"].asString().trim().uppercase(),
        token = this["token"].asString().trim(),
        idsPayload = normalizeIdsPayload(this["ids"]),
        recordId = this["id"].asInt(),
    )
}

/**
 * "记录" needs a record id above 0 (request 1), and "档案" needs an ids payload (request 3). "选择"
 * prefers ids and falls back to the token (request 2), while "查询" uses only the token. Any other
 * type tries ids, then the token. Example: "查询" with ids "[1]" and a blank token gives null.
 */
private fun VinFilterRouteParams.toInitialRequest(): VinFilterInitialRequest? = when (type) {
    "记录" -> if (recordId > 0) VinFilterInitialRequest(requestType = 1, recordId = recordId) else null
    "档案" -> if (idsPayload.isNotBlank()) VinFilterInitialRequest(requestType = 3, payload = idsPayload) else null
    "选择", "查询" -> when {
        type == "选择" && idsPayload.isNotBlank() -> VinFilterInitialRequest(requestType = 3, payload = idsPayload)
        token.isNotBlank() -> VinFilterInitialRequest(requestType = 2, payload = token)
        else -> null
    }

    else -> when {
        idsPayload.isNotBlank() -> VinFilterInitialRequest(requestType = 3, payload = idsPayload)
        token.isNotBlank() -> VinFilterInitialRequest(requestType = 2, payload = token)
        else -> null
    }
}

private fun Any?.toVinFilterResultData(): VinFilterResultData {
    // When asMap yields null, a default VinFilterResultData is returned rather than an exception
    // being thrown.
    val data = this.asMap() ?: return VinFilterResultData()
    return VinFilterResultData(
        carList = data["carList"].asRecordList().map { record -> record.toVinFilterCarItem() },
        params = data["params"].asRecordList().map { record -> record.toVinFilterParamItem() },
    )
}

private fun Map<String, Any?>.toVinFilterCarItem(): VinFilterCarItem = VinFilterCarItem(
    carSystem = this["carSystem"].asString(),
    price = this["price"].asString(),
    carMotor = this["carMotor"].asString(),
    carGearbox = this["carGearbox"].asString(),
    brandId = this["brandId"].asString(),
    cheXiId = this["cheXiId"].asString(),
    cheXingId = this["cheXingId"].asString(),
)

private fun Map<String, Any?>.toVinFilterParamItem(): VinFilterParamItem = VinFilterParamItem(
    itemName = this["itemName"].asString(),
    contentName = this["contentName"].asString(),
    contents = this["contents"].asRecordList().map { record ->
        VinFilterParamContent(
            content = record["content"].asString(),
            checked = record["checked"].asBoolean(),
        )
    },
)

/**
 * Adds one entry per checked chip. Each entry copies its group's names and full contents list and
 * sets value to the checked chip's text, so a group with nothing checked contributes nothing and a
 * group with two checked chips contributes two.
 */
private fun List<VinFilterParamItem>.buildFilterList(): List<VinFilterFilterItem> {
    return buildList {
        this@buildFilterList.forEach { param ->
            param.contents
                .filter { it.checked }
                .forEach { checkedContent ->
                    add(
                        VinFilterFilterItem(
                            itemName = param.itemName,
                            contentName = param.contentName,
                            contents = param.contents,
                            value = checkedContent.content,
                        ),
                    )
                }
        }
    }
}

/**
 * Produces JSON array text, e.g. ["12","7"].
 */
private fun List<String>.toJsonArrayText(): String = JSONArray(this).toString()

private fun List<VinFilterFilterItem>.toFilterJsonArrayText(): String {
    val array = JSONArray()
    // Each entry becomes a JSONObject built from toMap, with its contents nested as a list of
    // content and checked pairs.
    forEach { item -> array.put(JSONObject(item.toMap())) }
    return array.toString()
}

private fun VinFilterFilterItem.toMap(): Map<String, Any?> = mapOf(
    "itemName" to itemName,
    "contentName" to contentName,
    "contents" to contents.map { content ->
        mapOf("content" to content.content, "checked" to content.checked)
    },
    "value" to value,
)

/**
 * Non-blank text from asString is returned trimmed. Only when that text is blank does the runtime
 * type decide: collections and arrays become JSON array text, maps become JSON object text,
 * numbers and booleans use toString, and null or any other type gives an empty string.
 */
private fun normalizeIdsPayload(raw: Any?): String {
    val text = raw.asString().trim()
    if (text.isNotBlank()) return text
    return when (raw) {
        null -> ""
        is Collection<*> -> JSONArray(raw).toString()
        is Array<*> -> JSONArray(raw.toList()).toString()
        is Map<*, *> -> JSONObject(raw).toString()
        is Number, is Boolean -> raw.toString()
        else -> ""
    }
}
