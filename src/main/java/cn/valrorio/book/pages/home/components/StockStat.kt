/*
 * Renders the home-page stock statistics card in two styles, an embedded card and a standalone
 * card drawn over a background image, and sends taps to the statistics analysis page. StockStat
 * resolves the book id, seeds two permission states from a cache or from the book's role, then
 * refreshes them off the main thread whenever the book id or either signal changes, and writes the
 * result back to the cache. Both card styles compute one text scale with
 * rememberStockStatTextScale, which shrinks fonts until the measured item widths fit the card, and
 * pass it to every StatItemComp. Pure helpers over StockData pick which values and labels fill the
 * manager bottom row and the staff row, and the drawing code and the width measurement call the
 * same helpers so their item lists match.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.StockData
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base sizes are never used raw: each goes through displayService.getFontSize first, and the
 * result is multiplied by the shared text scale.
 */
private const val STOCK_STAT_VALUE_FONT_SIZE = 14f
private const val STOCK_STAT_LABEL_FONT_SIZE = 10f
/**
 * Sets the floor for automatic shrinking: rememberStockStatTextScale divides this size by the
 * value size, so if getFontSize returned 6 and 14 the smallest scale would be about 0.43.
 */
private const val STOCK_STAT_MIN_VALUE_FONT_SIZE = 6f

/** 管理员或合伙人视为库存统计管理角色。 */
fun isStockStatManagerRole(role: String): Boolean {
    // Exact string equality against the two role names, so an empty or unknown role, including the
    // empty string used when no book is found, yields false.
    return role == "管理员" || role == "合伙人"
}

/** 首帧优先读内存缓存，缓存缺失时按账本角色推断管理角色。 */
fun initialStockStatPermission(bookId: Long): StockStatPermissionSnapshot {
    // A cached snapshot wins outright; this function never writes the cache itself, only the
    // LaunchedEffect in StockStat does.
    StockStatPermissionCache.get(bookId)?.let { return it }

    // When bookService has no entry for the id, the current book from bookManagerService is used
    // only if the ids match; any other id falls through to null and an empty role.
    val book = bookService.getBook(bookId) ?: if (bookId == bookManagerService.getCurrentBookId()) {
        bookManagerService.book
    } else {
        null
    }
    // Only the manager flag is derived here; statAuth is left to the snapshot's own construction
    // until the background refresh replaces it.
    return StockStatPermissionSnapshot(isManager = isStockStatManagerRole(book?.bookRole.orEmpty()))
}

/**
 * 库存统计卡片，点击时按权限进入统计分析页。
 * @param stockData 库存数据
 * @param loading 是否正在加载
 * @param hideArrow 是否隐藏查看按钮
 * @param embedded 是否使用内嵌样式
 */
@Composable
fun StockStat(
    bookId: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    cashbookPermissionRefreshSignal: Long = 0L,
    loading: Boolean = false,
    stockData: StockData = bookManagerService.book.stockData,
    hideArrow: Boolean = false,
    embedded: Boolean = false,
    textScaleOverride: Float? = null,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // A non-positive bookId means "use the service's current book", the same rule getCurrentBookId
    // applies later at click time.
    val targetBookId = if (bookId > 0) bookId else bookService.getBookId()
    // Keyed on the resolved id, so switching books re-reads the cache or role instead of keeping
    // the previous book's permissions.
    val initialPermission = remember(targetBookId) { initialStockStatPermission(targetBookId) }
    // Both states are also keyed on targetBookId, so they reset to the new book's initial snapshot
    // before the background refresh finishes.
    val canShowDetail = remember(targetBookId) { mutableStateOf(initialPermission.statAuth) }
    val isStockStatManager = remember(targetBookId) { mutableStateOf(initialPermission.isManager) }

    // Keyed on the raw bookId plus the two signals, so bumping either signal re-runs the
    // permission lookup even when the book has not changed.
    LaunchedEffect(bookId, cashbookHomeReloadSignal, cashbookPermissionRefreshSignal) {
        // The id is resolved again inside the effect because the effect can outlive the
        // composition that computed targetBookId.
        val permissionBookId = if (bookId > 0) bookId else bookService.getBookId()
        // With no usable book both flags are forced off and nothing is cached, so a zero id never
        // poisons the cache.
        if (permissionBookId <= 0) {
            canShowDetail.value = false
            isStockStatManager.value = false
            return@LaunchedEffect
        }

        // Both lookups run together off the main thread.
        val (canDetail, isStockStatRole) = withContext(Dispatchers.IO) {
            // The two service calls run one after the other inside the IO context, and the pair is
            // returned to the effect's own context before any state is written.
            bookPermissionService.getStatAuth(permissionBookId) to
                isStockStatManagerRole(bookService.getBookRole(permissionBookId))
        }
        canShowDetail.value = canDetail
        isStockStatManager.value = isStockStatRole
        // The cache is written only after a successful lookup, so later first frames for this book
        // start from these values.
        StockStatPermissionCache.put(permissionBookId, StockStatPermissionSnapshot(canDetail, isStockStatRole))
    }

    val canShowStatistics = canShowDetail.value
    val isStatManager = isStockStatManager.value
    // The lambda captures the MutableState holders rather than their values, so a tap reads
    // whatever the latest refresh stored, and it passes the raw bookId for getCurrentBookId to
    // resolve at tap time.
    val contentModifier = modifier.clickable { onStatisticsClick(hideArrow, onNavigate, isStockStatManager, canShowDetail, bookId) }

    if (embedded) {
        EmbeddedStockStat(stockData, loading, hideArrow, canShowStatistics, isStatManager, textScaleOverride, contentModifier)
    } else {
        StandaloneStockStat(stockData, loading, hideArrow, canShowStatistics, isStatManager, textScaleOverride, contentModifier)
    }
}

/**
 * Mirrors the id rule in StockStat so the navigation argument and the synced statistics target are
 * the same book.
 */
private fun getCurrentBookId(bookId: Long): Long {
    return if (bookId > 0) bookId else bookService.getBookId()
}

/** 把库存筛选参数同步到目标账本的统计状态。 */
private fun syncStatisticsDateRange(bookId: Long) {
    val targetBookId = getCurrentBookId(bookId)
    // Returns before touching the statistics service when no positive book id resolves.
    if (targetBookId <= 0) return

    // Copies the home stock-bill filter parameters into the statistics service for the target
    // book, so the analysis page starts from the same filters as the home list.
    val homeParams = bookStockBillService.getStockParams()
    bookStatisticsStockService.setCurrentBookId(targetBookId)
    bookStatisticsStockService.updateStockStatParamsFromStock(homeParams)
}

/** 隐藏箭头或非管理角色时不响应；有统计权限则跳转分析页，否则提示无权限。 */
private fun onStatisticsClick(
    hideArrow: Boolean,
    onNavigate: (String, Map<String, Any>) -> Unit,
    isManager: MutableState<Boolean>,
    statAuth: MutableState<Boolean>,
    bookId: Long
) {
    // A tap does nothing at all, with no dialog, when the arrow is hidden or the role is not a
    // manager role; only managers without statAuth see the dialog.
    if (hideArrow || !isManager.value) return

    if (statAuth.value) {
        // Syncing runs before onNavigate so the copied filters are in place when the analysis page
        // is requested.
        syncStatisticsDateRange(bookId)
        // The map carries the stock status label and the resolved book id, never the raw zero
        // default.
        onNavigate("pages/book/statistics/statistics_analysis/statistics_analysis", mapOf(
            "status" to "库存",
            "bookId" to getCurrentBookId(bookId)
        ))
    } else {
        // Single-button modal; it is shown only to managers who lack statistics permission.
        Uni.showModal(
            content = "您暂无权限查看详细统计，请联系账本管理员开通权限",
            showCancel = false,
            confirmText = "知道了"
        )
    }
}

/** 内嵌统计卡片：不带背景图。 */
@Composable
private fun EmbeddedStockStat(
    stockData: StockData,
    loading: Boolean,
    hideArrow: Boolean,
    canShowStatistics: Boolean,
    isStatManager: Boolean,
    textScaleOverride: Float?,
    modifier: Modifier = Modifier
) {
    // A fixed 96dp box holds two 40dp rows plus a 2dp spacer (82dp), so the centered column leaves
    // about 7dp above and below.
    Box(modifier = modifier.fillMaxWidth().height(96.dp)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The arrow shows exactly when a tap would navigate: not hidden, manager role and
            // statAuth all true, matching the checks in onStatisticsClick.
            val displayCanCheckDetail = !hideArrow && isStatManager && canShowStatistics
            // Passes true for isManager because this card always draws the two manager rows,
            // whatever the user's role.
            val autoTextScale = rememberStockStatTextScale(stockData, true, displayCanCheckDetail, maxWidth)
            // An explicit override is clamped to 0.1 through 1.0, so 1.5 becomes 1.0 and 0.05
            // becomes 0.1; without one the measured scale is used.
            val statTextScale = textScaleOverride?.coerceIn(0.1f, 1.0f) ?: autoTextScale
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                // 上半部分：横向统计
                Row(
                    modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cars and total cost are grouped so SpaceBetween treats them as one left
                    // block, leaving average age centered and my-cars plus the arrow on the right.
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        StatItemComp(
                            value = "${stockData.cars}辆",
                            label = "总库存",
                            singleLineValue = false,
                            textScale = statTextScale
                        )
                        StatItemComp(
                            value = stockData.allMoney,
                            label = "总成本(元)",
                            singleLineValue = true,
                            textScale = statTextScale,
                            modifier = Modifier.padding(start = 18.dp)
                        )
                    }
                    StatItemComp(value = "${stockData.per}天", label = "平均库龄", singleLineValue = false, textScale = statTextScale)
                    Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                        StatItemComp(value = "${stockData.myCars}辆", label = "我收", hAlign = Alignment.End, singleLineValue = false, textScale = statTextScale)
                        if (displayCanCheckDetail) {
                            StatisticsArrow(modifier = Modifier.padding(start = 10.dp), textScale = statTextScale)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                StockStatManagerBottomRow(
                    stockData = stockData,
                    textScale = statTextScale,
                    modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 12.dp)
                )
            }
        }
        // Drawn last with matchParentSize, so the spinner sits over the finished statistics
        // instead of replacing them.
        if (loading) StockStatLoading(modifier = Modifier.matchParentSize())
    }
}

/**
 * Three-slot row whose custom measure policy pins the first child left, the last child right and
 * the middle child at the exact horizontal center, regardless of their widths.
 */
@Composable
private fun StockStatManagerBottomRow(
    stockData: StockData,
    textScale: Float,
    modifier: Modifier = Modifier
) {
    // The policy captures nothing from the composable's parameters, so one remembered instance
    // serves every recomposition.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // Children are measured with minimums dropped so an empty slot can shrink to zero
            // width instead of being stretched to the row's minimum.
            val placeables = measurables.map { it.measure(childConstraints) }
            // Uses the full available width when bounded, which is what lets the last child reach
            // the right edge; only an unbounded parent falls back to the sum of child widths.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeables.sumOf { it.width }
            // Height is the tallest child, clamped into the incoming constraints; with no children
            // it is 0 before clamping.
            val height = (placeables.maxOfOrNull { it.height } ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                // 左项靠左、中项居中、右项靠右，均垂直居中
                placeables.forEachIndexed { index, placeable ->
                    val x = when (index) {
                        // Example with width 300 and child widths 80, 60 and 100: x becomes 0,
                        // then (300 - 60) / 2 = 120, then 300 - 100 = 200.
                        0 -> 0
                        // Index 0 is checked first, so a lone child stays at the left edge rather
                        // than being treated as the last one.
                        placeables.lastIndex -> width - placeable.width
                        else -> (width - placeable.width) / 2
                    }
                    // placeRelative mirrors the x positions in right-to-left layouts, and y
                    // centers each child vertically within the row.
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                }
            }
        }
    }
    // The padding in the passed modifier is applied outside this Layout, so the policy's
    // constraints already exclude it.
    Layout(
        modifier = modifier,
        content = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                StatItemComp(
                    value = leftItemValue(stockData),
                    label = leftItemLabel(stockData),
                    singleLineValue = true,
                    textScale = textScale
                )
            }
            Box {
                // The Box is emitted even when this branch is false, so the policy always sees
                // three children and the right-hand group keeps the last index.
                if (showApprovalFlag(stockData)) {
                    StatItemComp(
                        value = approvalText(stockData),
                        label = "待审批总计(元)",
                        hAlign = Alignment.Start,
                        singleLineValue = true,
                        textScale = textScale
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // When the approval item is hidden, the unpaid-sale figure moves into the right
                // group instead, so the row still shows three values.
                if (!showApprovalFlag(stockData)) {
                    StatItemComp(
                        value = stockData.surplusSale,
                        label = "剩余未收(元)",
                        singleLineValue = true,
                        textScale = textScale
                    )
                }
                // Picks remaining cost or remaining sale for the rightmost item; with the branch
                // above, the sale figure can appear twice when the approval item is hidden and
                // showCostFlag is false.
                if (showCostFlag(stockData)) {
                    StatItemComp(
                        value = stockData.surplusCost,
                        label = "剩余未付(元)",
                        hAlign = Alignment.End,
                        singleLineValue = true,
                        textScale = textScale,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                } else {
                    StatItemComp(
                        value = stockData.surplusSale,
                        label = "剩余未收(元)",
                        hAlign = Alignment.End,
                        singleLineValue = true,
                        textScale = textScale,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                }
            }
        },
        measurePolicy = measurePolicy
    )
}

/** 独立统计卡片：背景图上叠加统计文本。 */
@Composable
private fun StandaloneStockStat(
    stockData: StockData,
    loading: Boolean,
    hideArrow: Boolean,
    canShowStatistics: Boolean,
    isStatManager: Boolean,
    textScaleOverride: Float?,
    modifier: Modifier = Modifier
) {
    // Managers get a 104dp card for two rows; other roles get a 55dp card for the single staff
    // row.
    val rowHeight = if (isStatManager) 104.dp else 55.dp

    val context = LocalContext.current
    // Remembered per Context so recomposition does not rebuild the request, and the fixed memory
    // cache key lets later cards reuse the decoded background.
    val imageRequest = remember(context) {
        ImageRequest.Builder(context)
            .data(R.drawable.stat_bg)
            .crossfade(false)
            .memoryCacheKey("stock_stat_bg")
            .build()
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip also rounds the background image and the loading overlay, since both are
        // children of this box.
        Box(modifier = Modifier.fillMaxWidth().height(rowHeight).clip(RoundedCornerShape(7.5.dp))) {
            // FillBounds stretches the drawable to the box in both directions, so the background
            // follows rowHeight without keeping its aspect ratio.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize()
            )

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Same arrow rule as the embedded card: shown only when a tap would actually
                // navigate.
                val displayCanCheckDetail = !hideArrow && isStatManager && canShowStatistics
                // Unlike the embedded card, the real role is passed, so non-managers are measured
                // against the four-item staff row instead of the manager rows.
                val autoTextScale = rememberStockStatTextScale(stockData, isStatManager, displayCanCheckDetail, maxWidth)
                val statTextScale = textScaleOverride?.coerceIn(0.1f, 1.0f) ?: autoTextScale
                // 文本内容叠加在背景图上显示
                if (isStatManager) {
                    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                        // 上半部分：横向统计
                        Row(
                            modifier = Modifier.fillMaxWidth().height(45.dp).padding(start = 10.dp, top = 7.dp, end = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                StatItemComp(
                                    value = "${stockData.cars}辆",
                                    label = "总库存",
                                    singleLineValue = false,
                                    textScale = statTextScale
                                )
                                StatItemComp(
                                    value = stockData.allMoney,
                                    label = "总成本(元)",
                                    singleLineValue = true,
                                    textScale = statTextScale,
                                    modifier = Modifier.padding(start = 15.dp)
                                )
                            }

                            // Average age sits alone between the two groups, so SpaceBetween
                            // centers it only when the left and right groups are the same width.
                            StatItemComp(value = "${stockData.per}天", label = "平均库龄", singleLineValue = false, textScale = statTextScale)

                            Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                                StatItemComp(value = "${stockData.myCars}辆", label = "我收", hAlign = Alignment.End, singleLineValue = false, textScale = statTextScale)
                                if (displayCanCheckDetail) {
                                    StatisticsArrow(modifier = Modifier.padding(start = 10.dp), textScale = statTextScale)
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(2.dp))

                        StockStatManagerBottomRow(
                            stockData = stockData,
                            textScale = statTextScale,
                            modifier = Modifier.fillMaxWidth().height(45.dp).padding(start = 12.dp, top = 2.dp, end = 12.dp)
                        )
                    }
                } else {
                    // Non-manager layout: one row of four items spread edge to edge, the last two
                    // chosen by staffDisplay.
                    Row(
                        modifier = Modifier.fillMaxSize().padding(start = 12.dp, top = 2.dp, end = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StatItemComp(value = "${stockData.cars}辆", label = "总库存", singleLineValue = false, textScale = statTextScale)
                        StatItemComp(value = "${stockData.myCars}辆", label = "我收", singleLineValue = false, textScale = statTextScale)
                        // staffDisplayValues and staffDisplayNames each rerun staffDisplay, so
                        // both slots come from the same branch decision for the same StockData.
                        StatItemComp(value = staffDisplayValues(stockData, 0), label = staffDisplayNames(stockData, 0), singleLineValue = true, textScale = statTextScale)
                        StatItemComp(value = staffDisplayValues(stockData, 1), label = staffDisplayNames(stockData, 1), hAlign = Alignment.End, singleLineValue = true, textScale = statTextScale)
                    }
                }
            }

            // The overlay is added after the text so it draws on top, clipped to the rounded
            // corners with everything else.
            if (loading) StockStatLoading(modifier = Modifier.matchParentSize())
        }
    }
}

/**
 * One statistic: a bold value line over a smaller label, both scaled by textScale and never
 * wrapped; alpha dims both lines together.
 */
@Composable
fun StatItemComp(
    value: String,
    label: String,
    hAlign: Alignment.Horizontal = Alignment.Start,
    alpha: Float = 1f,
    singleLineValue: Boolean = false,
    textScale: Float = 1f,
    modifier: Modifier = Modifier
) {
    // The service-adjusted size is multiplied by the scale, so with scale 0.8 and an adjusted size
    // of 14 the value draws at 11.2sp.
    val scaledValueFontSize = displayService.getFontSize(STOCK_STAT_VALUE_FONT_SIZE) * textScale
    val scaledLabelFontSize = displayService.getFontSize(STOCK_STAT_LABEL_FONT_SIZE) * textScale
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = hAlign
    ) {
        // Both branches draw one unwrapped bold line in the same color, size and line height.
        if (singleLineValue) {
            AutoSizeStockStatValueText(
                text = value,
                fontSize = scaledValueFontSize,
                alpha = alpha
            )
        } else {
            Text(
                text = value,
                color = Color(0xFFF0F0F0).copy(alpha = alpha),
                fontSize = scaledValueFontSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (scaledValueFontSize * 1.1f).sp,
                softWrap = false,
                maxLines = 1
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = Color(0xFFF0F0F0).copy(alpha = alpha),
            fontSize = scaledLabelFontSize.sp,
            lineHeight = (scaledLabelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Draws a bold single-line value; the size it receives is already scaled by the caller.
 */
@Composable
private fun AutoSizeStockStatValueText(
    text: String,
    fontSize: Float,
    alpha: Float = 1f
) {
    Text(
        text = text,
        color = Color(0xFFF0F0F0).copy(alpha = alpha),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (fontSize * 1.1f).sp,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Tap hint drawn after my-cars; its text, paddings and 12dp icon are exactly the parts
 * rememberStockStatTextScale adds when showArrow is true.
 */
@Composable
private fun StatisticsArrow(modifier: Modifier = Modifier, textScale: Float = 1f) {
    val scaledValueFontSize = displayService.getFontSize(STOCK_STAT_VALUE_FONT_SIZE) * textScale
    val scaledLabelFontSize = displayService.getFontSize(STOCK_STAT_LABEL_FONT_SIZE) * textScale
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "统计",
                color = Color(0xFFF0F0F0),
                fontSize = scaledValueFontSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (scaledValueFontSize * 1.1f).sp,
                softWrap = false,
                maxLines = 1
            )
            // The icon keeps a fixed 12dp through requiredSize and does not follow textScale,
            // which the width estimate accounts for as a constant.
            Image(
                painter = painterResource(R.drawable.arrow5),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .requiredSize(12.dp)
            )
        }
        // 透明占位，与数值项的标签行等高
        Text(
            text = "统计",
            color = Color.Transparent,
            fontSize = scaledLabelFontSize.sp,
            lineHeight = (scaledLabelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * One measured slot: its width is the wider of value and label plus startPaddingDp, which copies
 * the start padding the drawn item has.
 */
private data class StockStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f
)

/**
 * Returns the largest font scale, stepping down from 1.0 by 0.02, at which every measured row fits
 * the card width, never going below the minimum-size ratio. It is recalculated on every call; only
 * the TextMeasurer is remembered.
 */
@Composable
fun rememberStockStatTextScale(
    data: StockData,
    isManager: Boolean,
    showArrow: Boolean,
    cardWidth: Dp
): Float {
    val baseValueFontSize = displayService.getFontSize(STOCK_STAT_VALUE_FONT_SIZE)
    val baseLabelFontSize = displayService.getFontSize(STOCK_STAT_LABEL_FONT_SIZE)
    val minValueFontSize = displayService.getFontSize(STOCK_STAT_MIN_VALUE_FONT_SIZE)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    /**
     * A fixed 36dp is taken from the card width, and the result is floored at 1px so a very narrow
     * card still yields a positive target.
     */
    val availableWidthPx = with(density) { (cardWidth - 36.dp).toPx().coerceAtLeast(1f) }
    /**
     * Clamped to 0.1 through 1.0, so a minimum size larger than the base can never push the scale
     * above 1.
     */
    val minScale = (minValueFontSize / baseValueFontSize).coerceIn(0.1f, 1f)

    val (staffNames, staffValues) = staffDisplay(data)
    val topCarsItems = listOf(
        StockStatMeasureItem(value = "${data.cars}辆", label = "总库存"),
        StockStatMeasureItem(value = data.allMoney, label = "总成本(元)", startPaddingDp = 18f)
    )
    val topPerItems = listOf(StockStatMeasureItem(value = "${data.per}天", label = "平均库龄"))
    val topMineItems = listOf(StockStatMeasureItem(value = "${data.myCars}辆", label = "我收"))
    /**
     * These three items mirror what the bottom row draws: the left cost item, then either approval
     * or unpaid sale, then unpaid cost or unpaid sale with its 10dp padding.
     */
    val bottomRowItems = listOf(
        StockStatMeasureItem(value = leftItemValue(data), label = leftItemLabel(data)),
        StockStatMeasureItem(
            value = if (showApprovalFlag(data)) approvalText(data) else data.surplusSale,
            label = if (showApprovalFlag(data)) "待审批总计(元)" else "剩余未收(元)"
        ),
        StockStatMeasureItem(
            value = if (showCostFlag(data)) data.surplusCost else data.surplusSale,
            label = if (showCostFlag(data)) "剩余未付(元)" else "剩余未收(元)",
            startPaddingDp = 10f
        )
    )
    /**
     * Missing staff slots measure as empty strings, which measureTextWidth counts as zero width.
     */
    val staffRowItems = listOf(
        StockStatMeasureItem(value = "${data.cars}辆", label = "总库存"),
        StockStatMeasureItem(value = "${data.myCars}辆", label = "我收"),
        StockStatMeasureItem(value = staffValues.getOrElse(0) { "" }, label = staffNames.getOrElse(0) { "" }),
        StockStatMeasureItem(value = staffValues.getOrElse(1) { "" }, label = staffNames.getOrElse(1) { "" })
    )

    /**
     * The item's width is the wider of the bold value and the regular label at this scale, plus
     * its start padding converted to pixels.
     */
    fun itemWidth(item: StockStatMeasureItem, scale: Float): Float {
        val valueWidth = measureTextWidth(item.value, baseValueFontSize * scale, isBold = true, textMeasurer = textMeasurer)
        val labelWidth = measureTextWidth(item.label, baseLabelFontSize * scale, isBold = false, textMeasurer = textMeasurer)
        return with(density) { item.startPaddingDp.dp.toPx() } + maxOf(valueWidth, labelWidth)
    }

    fun groupWidth(items: List<StockStatMeasureItem>, scale: Float): Float {
        // Summed in Double and converted back; gaps added by SpaceBetween are not counted because
        // they shrink to nothing when space runs out.
        return items.sumOf { itemWidth(it, scale).toDouble() }.toFloat()
    }

    fun currentManagerTopWidth(scale: Float): Float {
        val arrowWidth = if (showArrow) {
            // Arrow width is 10dp start padding, plus the bold hint text, plus 5dp icon padding
            // and the 12dp icon, matching StatisticsArrow.
            with(density) { 10.dp.toPx() } +
                measureTextWidth("统计", baseValueFontSize * scale, isBold = true, textMeasurer = textMeasurer) +
                with(density) { 5.dp.toPx() } +
                with(density) { 12.dp.toPx() }
        } else {
            0f
        }
        return groupWidth(topCarsItems, scale) + groupWidth(topPerItems, scale) + groupWidth(topMineItems, scale) + arrowWidth
    }

    fun currentManagerBottomWidth(scale: Float): Float {
        return groupWidth(bottomRowItems, scale)
    }

    fun currentStaffWidth(scale: Float): Float {
        return groupWidth(staffRowItems, scale)
    }

    fun fits(scale: Float): Boolean {
        // A manager layout must fit in both rows at the same scale; the staff layout has only one
        // row to check.
        return if (isManager) {
            currentManagerTopWidth(scale) <= availableWidthPx &&
                currentManagerBottomWidth(scale) <= availableWidthPx
        } else {
            currentStaffWidth(scale) <= availableWidthPx
        }
    }

    var scale = 1f
    /**
     * Example with minScale 0.43: a row that never fits tries 1.0, 0.98 and so on until the scale
     * drops to 0.43 or below, then the floor below returns 0.43.
     */
    while (scale > minScale && !fits(scale)) {
        scale -= 0.02f
    }

    /**
     * Floating-point steps can land just under minScale, so the result is raised back to the
     * floor.
     */
    return scale.coerceAtLeast(minScale)
}

private fun measureTextWidth(text: String, fontSize: Float, isBold: Boolean, textMeasurer: TextMeasurer): Float {
    // An empty string skips measuring and counts as zero width.
    if (text.isEmpty()) return 0f
    // Measured with a bold or normal weight at the given sp size on one unwrapped line, and the
    // pixel width of the laid-out text is returned.
    return textMeasurer.measure(
        text = text,
        style = TextStyle(
            fontSize = fontSize.sp,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        ),
        softWrap = false,
        maxLines = 1
    ).size.width.toFloat()
}

/**
 * Centers a 34dp spinner in whatever area the modifier gives it; both cards pass matchParentSize
 * so it covers the card.
 */
@Composable
fun StockStatLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = Color(0xFFF0F0F0),
            strokeWidth = 3.dp
        )
    }
}

private fun isZeroText(value: String): Boolean {
    // Commas and the yuan character are stripped, so "1,200元" becomes "1200" and is not zero,
    // while " 0.00 " parses to 0.0 and is zero.
    val clean = value.trim().replace(",", "").replace("元", "")
    // Blank text counts as zero, but non-numeric text such as "-" fails to parse and counts as not
    // zero.
    if (clean.isBlank()) return true
    return clean.toDoubleOrNull() == 0.0
}

private fun leftItemValue(stockData: StockData): String {
    // Exact comparison with the string "0", so a value such as "0.00" still counts as present and
    // is shown.
    return if (stockData.noHecheCost != "0") stockData.noHecheCost else stockData.perCost
}

private fun leftItemLabel(stockData: StockData): String {
    val costSuffix = "(元)"
    return if (stockData.noHecheCost != "0") {
        // A minus sign anywhere in the figure switches the label to the balance wording instead of
        // the cost wording, for example "-500".
        val stat = if (stockData.noHecheCost.contains("-")) "不含临时合车人总结余" else "不含临时合车人总成本"
        "$stat$costSuffix"
    } else if (stockData.perCost.contains("-")) {
        "平均结余(元/辆)"
    } else {
        "平均成本(元/辆)"
    }
}

private fun showCostFlag(stockData: StockData): Boolean {
    // zeroCost is 0 only when unpaid cost is zero while unpaid sale is not.
    val zeroCost = if (isZeroText(stockData.surplusCost) && !isZeroText(stockData.surplusSale)) 0 else 1
    // True unless all three hold together: approval is non-zero, unpaid cost is zero and unpaid
    // sale is non-zero; only that case shows the unpaid-sale item on the right.
    val checkApproval1 = isZeroText(approvalText(stockData)) || zeroCost != 0
    return checkApproval1
}

private fun showApprovalFlag(stockData: StockData): Boolean {
    val checkApproval = if (!isZeroText(approvalText(stockData))) 1 else 0
    val checkSale = if (isZeroText(stockData.surplusSale)) 1 else 0
    // Works out to true whenever approval is non-zero or unpaid sale is zero, since a false
    // showCostFlag already implies non-zero approval. For example, approval "0" with sale "0"
    // still shows the approval item.
    return checkApproval != 0 || checkSale != 0 || !showCostFlag(stockData)
}

private fun approvalText(stockData: StockData): String {
    // The preformatted text is preferred, and the raw allApproval value is used only when that
    // text is blank.
    return stockData.allApprovalText.ifBlank { stockData.allApproval.toString() }
}

private fun staffDisplay(stockData: StockData): Pair<List<String>, List<String>> {
    // ifBlank turns whitespace-only text into an empty string, so isValue treats it as absent.
    val monthProfit = stockData.allMonthProfit.ifBlank { "" }
    val monthProfitName = allMonthProfitText()
    val monthMoney = stockData.allMonthMoney.ifBlank { "" }
    val monthMoneyName = allMonthMoneyText()
    val pendingApprovalValue = approvalText(stockData)

    val showActual = isValue(monthProfit)
    val showCost = isValue(monthMoney)
    // Non-zero pending approval earns a slot, using the same zero rules as the bottom row.
    val showLoading = !isZeroText(pendingApprovalValue)

    // Branches are checked in order, so profit plus sales wins over either pairing with approval.
    // Example: profit "0", sales "300", approval "0" hits the showCost branch and still returns
    // both month labels with values "0" and "300".
    return when {
        showActual && showCost ->
            listOf(monthProfitName, monthMoneyName) to listOf(monthProfit, monthMoney)
        showActual && showLoading ->
            listOf(monthProfitName, "(库存)我的待审批金额(元)") to listOf(monthProfit, pendingApprovalValue)
        showCost && showLoading ->
            listOf(monthMoneyName, "(库存)我的待审批金额(元)") to listOf(monthMoney, pendingApprovalValue)
        showActual ->
            listOf(monthProfitName, monthMoneyName) to listOf(monthProfit, monthMoney)
        showCost ->
            listOf(monthProfitName, monthMoneyName) to listOf(monthProfit, monthMoney)
        showLoading ->
            listOf(monthProfitName, "(库存)我的待审批金额(元)") to listOf(monthProfit, pendingApprovalValue)
        else ->
            listOf(monthProfitName, monthMoneyName) to listOf(monthProfit, monthMoney)
    }
}

/**
 * Out-of-range indexes give an empty string instead of throwing.
 */
private fun staffDisplayValues(stockData: StockData, index: Int): String {
    val values = staffDisplay(stockData).second
    return values.getOrElse(index) { "" }
}

private fun staffDisplayNames(stockData: StockData, index: Int): String {
    val names = staffDisplay(stockData).first
    return names.getOrElse(index) { "" }
}

private fun isValue(value: String): Boolean {
    // Unlike isZeroText, only the exact string "0" counts as empty, so "0.00" is treated as a
    // value here.
    return value.isNotBlank() && value != "0"
}

private fun allMonthProfitText(): String {
    // Calendar.MONTH is zero-based, so adding 1 gives 1 for January and 12 for December, read from
    // the device clock on each call.
    val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    return "${month}月提成(元)"
}

private fun allMonthMoneyText(): String {
    // Same month lookup as the profit label; each label reads the clock on its own call.
    val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    return "${month}月业绩(元)"
}
