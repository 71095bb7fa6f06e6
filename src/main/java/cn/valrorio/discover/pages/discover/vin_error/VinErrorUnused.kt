/*
 * Renders the VIN correction form: a header with the VIN, an optional failure reason, the chosen
 * car, a remark box and three photo groups, all in a scrolling area above a fixed submit bar. The
 * page state starts from the route parameters through toVinErrorUiState and is rebuilt whenever
 * those parameters change. A car picked on the car-system page comes back under the
 * "error.carSystem" event, either as a sticky payload read on entry or as a live event while the
 * page is shown, and both paths go through applyCarSystemPayload. Every child edits the state only
 * through copy, and submit builds the request body from one read of that state.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.components.Icon
import kotlin.text.isBlank
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * VIN 纠错页（discover 域）。
 *
 * - 用 [toVinErrorUiState] 还原入参，并消费粘性事件 `error.carSystem`。
 * - 车型选择页选中的车型通过 `error.carSystem` 事件回填到页面状态。
 */
@Composable
private fun VinErrorScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (route: String, params: Map<String, Any>?) -> Unit,
) {
    // This scope belongs to the composition, so a submit coroutine still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The initializer runs only on the first composition; later changes to params reach the state
    // through the LaunchedEffect below, not through this line.
    var state by remember { mutableStateOf(toVinErrorUiState(params)) }
    // 防重复提交
    var submitting by remember { mutableStateOf(false) }

    // 把车型选择页带回的车型写回页面状态
    fun applyCarSystemPayload(payload: Any) {
        // Any payload that is not a map is dropped without a change, so the car already shown
        // stays.
        val map = payload as? Map<*, *> ?: return
        // Only the car field is replaced; the remarks, photos and VIN typed so far are kept.
        state = state.copy(car = toVinErrorCarInfo(map))
    }

    // 入参变化：套用还原后的状态
    LaunchedEffect(params) {
        // Rebuilding from params discards earlier edits. The sticky payload is applied after it,
        // so a car picked while the page was away overrides the car carried in params.
        state = toVinErrorUiState(params)
        // 还原「唤起车型选择页带回车型」的粘性事件
        EventUtil.consumeSticky("error.carSystem")?.let { payload ->
            applyCarSystemPayload(payload)
        }
    }
    // 接收车型选择页跳回（运行期）
    DisposableEffect(Unit) {
        // The Unit key registers the listener once for the whole time the screen is composed; null
        // payloads are skipped.
        val carSystemListener = onEvent("error.carSystem") { payload: Any? ->
            payload?.let { applyCarSystemPayload(it) }
        }
        // Unregistering here stops a later event from writing into the state of a screen that is
        // no longer shown.
        onDispose { offEvent("error.carSystem", carSystemListener) }
    }

    val bgWhite = colorResource(R.color.color_FFFFFF)
    val lineGray = colorResource(R.color.color_DCDCDC)
    val textDark = colorResource(R.color.color_333333)
    val textHint = colorResource(R.color.color_A9A9A9)
    val bgGray = colorResource(R.color.color_F0F0F0)
    val brandRed = colorResource(R.color.color_C40000)
    val white = colorResource(R.color.color_static_FFFFFF)
    // Reads the bottom navigation-bar inset in pixels and converts it to dp with the current
    // density.
    val navBottom = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // With no bottom inset, the bar reserves 20.dp of extra height and 10.dp of bottom padding.
    // With a 24.dp inset, both values are 24.dp, so the bar is 54 + 24 = 78.dp tall.
    val safeBottom = if (navBottom > 0.dp) navBottom else 20.dp
    val bottomPadding = if (navBottom > 0.dp) navBottom else 10.dp

    fun submit() {
        // This guards against repeat submits. The flag is set before the coroutine is launched.
        if (submitting) return
        submitting = true
        scope.launch {
            try {
                // The state is read once here, so the body comes from a single snapshot even if
                // the user keeps editing while the coroutine runs.
                val s = state
                val body = buildVinErrorSubmitBody(
                    imgList1 = s.imgList1, imgList2 = s.imgList2, imgList3 = s.imgList3,
                    car = s.car,
                    remarks = s.remarks,
                    vin = s.vin,
                )
                // onBack() runs only when the audit request succeeded; on failure the page stays
                // open with the user's input.
                runCatching {
                    // The repository call runs on the IO dispatcher. An exception from it is held
                    // in the Result and not rethrown, so control still reaches the finally block.
                    withContext(Dispatchers.IO) { VinErrorRepository.submitErrorAudit(body) }
                }.onSuccess { onBack() }
            } finally {
                // Resetting in finally re-enables the button after success, failure or
                // cancellation alike.
                submitting = false
            }
        }
    }

    // The outer column stacks the nav bar, a scroll area given weight(1f) and the button bar, so
    // the bar stays pinned at the bottom while the middle takes the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(bgWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The right-hand text opens the explanation route with no parameters.
        NavBar(
            title = "车型纠错",
            fontSize = 15.dp,
            onLeftClick = onBack,
            onFunctionClick = { onNavigate(ROUTER.discoverShwXingHaoMeeage, null) },
            rightText = "纠错说明",
            rightTextColor = textDark,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderBar(
                vin = state.vin,
                bgF0 = bgGray,
                bgC40 = brandRed,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bgWhite),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The failure block is shown only for a non-zero errId; with errId 0 it is left
                // out entirely.
                if (state.errId != 0) {
                    FailureReason(
                        failMsg = state.failReason,
                        brandRed = brandRed,
                        bgF0 = bgGray,
                        borderColor = lineGray,
                    )
                }
                // Tapping the row opens the car-system route with the current VIN; the picked car
                // returns through "error.carSystem".
                CorrectCarRow(
                    content = state.car,
                    textDark = textDark,
                    textHint = textHint,
                    borderColor = lineGray,
                    onClick = { onNavigate(ROUTER.vinCarSystem, mapOf("vin" to state.vin)) },
                )
                RemarkSection(
                    value = state.remarks,
                    textDark = textDark,
                    textHint = textHint,
                    bgF0 = bgGray,
                    borderColor = lineGray,
                    onChange = { state = state.copy(remarks = it) },
                )
                PhotoSectionTitle(textDark = textDark)
                // onAdd passes the current state and a setter to onPhoto1Click. onAdded appends
                // the new data, and onDelete drops one entry by index: deleting index 1 from [a,
                // b, c] leaves [a, c]. The other two groups follow the same pattern on their own
                // lists.
                PhotoGroup(
                    label = "特殊部位照片（能说明是这款车型的特殊配置的照片)",
                    images = state.imgList1,
                    textHint = textHint,
                    bgF0 = bgGray,
                    borderColor = lineGray,
                    textDark = textDark,
                    onAdd = { onPhoto1Click(scope, state) { state = it } },
                    onAdded = { data -> state = state.copy(imgList1 = state.imgList1 + data) },
                    onDelete = { idx -> state = state.copy(imgList1 = state.imgList1.filterIndexed { i, _ -> i != idx }) },
                )
                PhotoGroup(
                    label = "行驶证 或 登记证 或 铭牌照片",
                    images = state.imgList2,
                    textHint = textHint,
                    bgF0 = bgGray,
                    borderColor = lineGray,
                    textDark = textDark,
                    onAdd = { onPhoto2Click(scope, state) { state = it } },
                    onAdded = { data -> state = state.copy(imgList2 = state.imgList2 + data) },
                    onDelete = { idx -> state = state.copy(imgList2 = state.imgList2.filterIndexed { i, _ -> i != idx }) },
                )
                PhotoGroup(
                    label = "外观和内饰大概照片",
                    images = state.imgList3,
                    textHint = textHint,
                    bgF0 = bgGray,
                    borderColor = lineGray,
                    textDark = textDark,
                    onAdd = { onPhoto3Click(scope, state) { state = it } },
                    onAdded = { data -> state = state.copy(imgList3 = state.imgList3 + data) },
                    onDelete = { idx -> state = state.copy(imgList3 = state.imgList3.filterIndexed { i, _ -> i != idx }) },
                )
                // The extra 100.dp at the end of the scroll content keeps the last photo group
                // from ending flush against the button bar.
                Spacer(Modifier.height(100.dp))
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgWhite),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = lineGray)
            // The bar is 54.dp plus safeBottom tall, with 6.dp of top padding and bottomPadding
            // below, so the button sits clear of the system navigation area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp + safeBottom)
                    .padding(top = 6.dp, bottom = bottomPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The button takes 86.7% of the width and has pill-shaped ends. Each tap calls
                // submit, which returns early while an earlier submit is still in flight.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.867f)
                        .height(42.dp)
                        .clip(CircleShape)
                        .background(brandRed)
                        .clickable { submit() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "提交审核",
                        color = white,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
