/*
 * Renders the stock page's summary card: a rounded 195dp box with a cropped background image, two
 * rows of today and month purchase and sale figures, a divider, a StockStat section below, and a
 * loading overlay on top. Permission state (statAuth, isManager) is first seeded from
 * initialStockStatPermission for the resolved book ID. It is then reloaded on the IO dispatcher
 * whenever bookId or either signal changes, and the result is written to StockStatPermissionCache.
 * A tap goes through handleStatisticsClick, which pushes the stock filter params into
 * bookStatisticsStockService before navigating. One text scale, the smaller of the total-row fit
 * and rememberStockStatTextScale, is shared by every item and by StockStat.
 */
package cn.valrorio.book.pages.home.components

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.StockData
import cn.valrorio.common.models.StockTotalData
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage
import coil.request.ImageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base sizes in sp before displayService.getFontSize adjusts them; each StockStatTotalItem
 * multiplies the adjusted size by the shared text scale.
 */
private const val STOCK_STAT_TOTAL_LABEL_FONT_SIZE = 10f
/**
 * Sets the lower bound for shrinking: minScale is getFontSize(6) divided by getFontSize(14), so if
 * getFontSize returned its input the scale could not drop below about 0.43.
 */
private const val STOCK_STAT_TOTAL_MIN_VALUE_FONT_SIZE = 6f
private const val STOCK_STAT_TOTAL_VALUE_FONT_SIZE = 14f

/**
 * 库存页总统计卡片。
 */
@Composable
fun StockStatTotal(
    loading: Boolean = false,
    stockStatLoading: Boolean = false,
    stockData: StockData = bookManagerService.book.stockData,
    stockTotalData: StockTotalData = bookManagerService.book.stockTotalData,
    bookId: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    cashbookPermissionRefreshSignal: Long = 0L,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {

    /**
     * 解析当前账本ID。
     *
     * @param value 当前由页面显式传入的账本ID
     * @return 大于0时返回传入的账本ID，否则回退到 bookService 中的账本ID
     */
    fun resolveCurrentBookId(value: Long): Long {
        // Only a positive ID counts as explicit; 0 or a negative value falls back, e.g. bookId = 0
        // returns whatever bookService.getBookId() holds.
        if (value > 0L) {
            return value
        }
        return bookService.getBookId()
    }

    /**
     * 把库存筛选口径同步给统计服务使用。
     *
     * @param value 当前账本ID；为0时回退到 bookService 中的账本ID
     */
    fun syncStatisticsDateRange(value: Long) {
        // Resolves again so callers may pass the raw 0 default; if even the fallback ID is not
        // positive, no statistics service state is written.
        val currentBookId = resolveCurrentBookId(value)
        if (currentBookId <= 0L) {
            return
        }
        // Reads the current stock filter from bookStockBillService so the statistics page uses the
        // same filter as the stock list; the book ID is set on the statistics service before the
        // params are applied.
        val stockParams = bookStockBillService.getStockParams()
        bookStatisticsStockService.setCurrentBookId(currentBookId)
        bookStatisticsStockService.updateStockStatParamsFromStock(stockParams)
    }

    /**
     * 处理总统计卡片的点击。
     *
     * 1. 非管理员时直接忽略点击。
     * 2. 具备 `statAuth` 时进入统计分析页面。
     * 3. 否则弹出无权限提示。
     *
     * @param statAuth 是否拥有查看统计数据权限
     * @param isManager 当前用户是否为管理员
     * @param bookId 当前账本ID
     */
    fun handleStatisticsClick(
        statAuth: MutableState<Boolean>,
        isManager: MutableState<Boolean>,
        bookId: Long
    ) {
        // Non-managers get no feedback at all: no navigation and no modal, even if statAuth is
        // true.
        if (!isManager.value) {
            return
        }
        // The MutableState objects are passed rather than their values, so a click reads whatever
        // the LaunchedEffect last wrote, not a value captured at composition.
        if (statAuth.value) {
            // Syncing runs before onNavigate so the statistics service already holds this book's
            // ID and stock params when the target page opens.
            syncStatisticsDateRange(bookId)
            // The resolved ID is sent, so a caller that passed 0 still navigates with the
            // bookService ID.
            onNavigate(
                "pages/book/statistics/statistics_analysis/statistics_analysis",
                mapOf(
                    "status" to "库存",
                    "bookId" to resolveCurrentBookId(bookId)
                )
            )
            return
        }
        // Reached only by managers without statAuth; the modal has a single confirm button.
        Uni.showModal(
            content = "您暂无权限查看详细统计，请联系账本管理员开通权限",
            showCancel = false,
            confirmText = "知道了"
        )
    }

    // Used only as the remember key for the background ImageRequest.
    val context = LocalContext.current
    // Recomputed on every composition; it keys the remembered permission state, so switching books
    // reseeds statAuth and isManager from the new book's initial permission.
    val resolvedBookId = resolveCurrentBookId(bookId)
    // Gives the first frames a permission value synchronously, before the asynchronous load in the
    // LaunchedEffect below finishes.
    val initialPermission = remember(resolvedBookId) {
        initialStockStatPermission(resolvedBookId)
    }
    // 统计查看权限与管理员状态
    val statAuth = remember(resolvedBookId) { mutableStateOf(initialPermission.statAuth) }
    // Shares the resolvedBookId key with statAuth, so both reset together when the book changes.
    val isManager = remember(resolvedBookId) { mutableStateOf(initialPermission.isManager) }
    // Built once per context; the fixed memoryCacheKey lets the image loader reuse the same
    // memory-cache entry across recompositions and card instances.
    val backgroundRequest = remember(context) {
        ImageRequest.Builder(context)
            .data(R.drawable.stat_bg)
            .crossfade(false)
            .memoryCacheKey("stock_stat_bg")
            .build()
    }

    // Keyed on the raw bookId plus both signals; a change to any key cancels the running load and
    // starts a new one, so a newer result cannot be overwritten by an older one.
    LaunchedEffect(bookId, cashbookHomeReloadSignal, cashbookPermissionRefreshSignal) {
        val currentBookId = resolveCurrentBookId(bookId)
        // With no usable book ID both flags are cleared, which makes a click do nothing because
        // isManager is false.
        if (currentBookId <= 0L) {
            statAuth.value = false
            isManager.value = false
            return@LaunchedEffect
        }
        // Only the load runs on IO; the state writes after withContext return to the effect's own
        // dispatcher.
        val permission = withContext(Dispatchers.IO) {
            loadStockStatPermission(currentBookId)
        }
        // Pair order matters: first is the stat permission and second is the manager flag.
        statAuth.value = permission.first
        isManager.value = permission.second
        // Stores the values just loaded under this book ID, read back from the state objects after
        // assignment.
        StockStatPermissionCache.put(
            currentBookId,
            StockStatPermissionSnapshot(statAuth.value, isManager.value)
        )
    }
    // 布局样式
    val layoutColor = colorResource(R.color.color_FFFFFF)

    // The whole padded row is the click target, and it passes the raw bookId, which
    // handleStatisticsClick resolves itself.
    Row (
        modifier = modifier
            .fillMaxWidth()
            .background(layoutColor)
            .padding(top = 5.dp, bottom = 5.dp,start = 10.dp, end = 10.dp)
            .clickable {
                // 点击时读取最新的权限状态
                handleStatisticsClick(
                    statAuth = statAuth,
                    isManager = isManager,
                    bookId = bookId
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 195dp height and 7.5dp clip bound the background image, the content and the
        // loading overlay alike.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(195.dp)
                .clip(RoundedCornerShape(7.5.dp))
        ) {
            // Declared first, so it draws beneath the text; Crop fills the box and trims overflow
            // instead of letterboxing.
            AsyncImage(
                model = backgroundRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Supplies maxWidth, the card's inner width after the outer 10dp side padding, which
            // both scale calculations measure against.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                // True only when the user is both a manager and holds statAuth; here it only
                // changes how rememberStockStatTextScale measures.
                val showCashboxAccount = isManager.value && statAuth.value
                val totalTextScale = rememberStockStatTotalTextScale(
                    stockTotalData = stockTotalData,
                    cardWidth = maxWidth
                )
                val statTextScale = rememberStockStatTextScale(
                    stockData = stockData,
                    isHead = true,
                    showCashboxAccount = showCashboxAccount,
                    cardWidth = maxWidth
                )
                // The smaller scale wins so the totals and the stock section use one font size,
                // e.g. 0.9 and 0.84 give 0.84 to both.
                val fixedTextScale = minOf(totalTextScale, statTextScale)

                // Same 195dp as the clipping box, so the 96dp total area, the 3dp divider and
                // StockStat share that height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(195.dp)
                ) {
                    // Holds two 40dp rows and a 2dp spacer (82dp), centred vertically in 96dp.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(96.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        // 顶部统计
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .padding(start = 12.dp, end = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 今日收购
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.CenterVertically
                            ){
                                // 今日收购
                                StockStatTotalItem(
                                    value = "${stockTotalData.todayGetCars}辆",
                                    label = "今日收购",
                                    textScale = fixedTextScale
                                )
                                // 今日总支出
                                StockStatTotalItem(
                                    value = stockTotalData.todayAllCost,
                                    label = "今日收购总支出(元)",
                                    singleLine = true,
                                    textScale = fixedTextScale,
                                    modifier = Modifier.padding(start =  10.dp)
                                )
                            }
                            // Month items are end-aligned so the month group sits against the
                            // right edge while SpaceBetween pushes the today group left.
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ){
                                // 本月收购
                                StockStatTotalItem(
                                    value = "${stockTotalData.monthGetCars}辆",
                                    label = "本月收购",
                                    horizontalAlignment = Alignment.End,
                                    textScale = fixedTextScale
                                )
                                // 本月总支出
                                StockStatTotalItem(
                                    value = stockTotalData.monthAllCost,
                                    label = "本月收购总支出(元)",
                                    horizontalAlignment = Alignment.End,
                                    singleLine = true,
                                    textScale = fixedTextScale,
                                    modifier = Modifier.padding(start =  10.dp)
                                )
                            }
                        }
                        // This 2dp gap is not counted by the width fitting, which only measures
                        // horizontally.
                        Spacer(modifier = Modifier.height(2.dp))
                        // 底部统计
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .padding(start = 12.dp, end = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 今日已售
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.CenterVertically
                            ){
                                // 今日已售
                                StockStatTotalItem(
                                    value = "${stockTotalData.todaySoldCars}辆",
                                    label = "今日已售",
                                    textScale = fixedTextScale
                                )
                                // 今日已售总利润
                                StockStatTotalItem(
                                    value = stockTotalData.todayAllProfit,
                                    label = "今日已售总利润(元)",
                                    singleLine = true,
                                    textScale = fixedTextScale,
                                    modifier = Modifier.padding(start =  10.dp)
                                )
                            }
                            // Uses monySoldCars as the month sold count, the same field the width
                            // measurement reads for this item.
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ){
                                // 本月已售
                                StockStatTotalItem(
                                    value = "${stockTotalData.monySoldCars}辆",
                                    label = "本月已售",
                                    horizontalAlignment = Alignment.End,
                                    textScale = fixedTextScale
                                )
                                // 本月已售总利润
                                StockStatTotalItem(
                                    value = stockTotalData.monthAllProfit,
                                    label = "本月已售总利润(元)",
                                    horizontalAlignment = Alignment.End,
                                    singleLine = true,
                                    textScale = fixedTextScale,
                                    modifier = Modifier.padding(start =  10.dp)
                                )
                            }
                        }
                    }

                    // 分隔总览数值与库存统计
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                        verticalAlignment = Alignment.Top
                    ) {}

                    // 使用库存统计
                    StockStat(
                        bookId = bookId,
                        cashbookHomeReloadSignal = cashbookHomeReloadSignal,
                        cashbookPermissionRefreshSignal = cashbookPermissionRefreshSignal,
                        loading = loading && !stockStatLoading,
                        stockData = stockData,
                        isHead = true,
                        textScale = fixedTextScale,
                        modifier = Modifier
                            .fillMaxWidth(),
                        onNavigate = onNavigate
                    )
                }
            }
            // Drawn last and sized to the clipped box, so it covers the whole card including
            // StockStat, which receives loading && !stockStatLoading rather than loading.
            if (loading) {
                StockStatLoading(modifier = Modifier.matchParentSize())
            }
        }
    }
}

/**
 * 库存统计总览里的单个文案项，负责控制字号缩放后的单列展示。
 *
 * @param value 顶部数值文本
 * @param label 顶部说明文本
 * @param horizontalAlignment 左右/右侧列的文本对齐方式
 * @param singleLine 是否要求金额类数值保持单行展示
 * @param textScale 当前卡片内统一应用的字号缩放比例
 * @param modifier 当前文案项修饰符
 */
@Composable
private fun StockStatTotalItem(
    value: String,
    label: String,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    singleLine: Boolean = false,
    textScale: Float = 1f,
    modifier: Modifier = Modifier
) {
    // The global size is applied first, then the card scale, e.g. getFontSize(14) = 14 with scale
    // 0.84 gives 11.76sp.
    val valueFontSize = displayService.getFontSize(STOCK_STAT_TOTAL_VALUE_FONT_SIZE) * textScale
    val labelFontSize = displayService.getFontSize(STOCK_STAT_TOTAL_LABEL_FONT_SIZE) * textScale
    Column(
        modifier = modifier,
        horizontalAlignment = horizontalAlignment
    ) {
        // Amount items go through AutoSizeStockStatTotalValueText and count items render inline;
        // both paths use the same bold, single-line, 1.1x line-height style.
        if (singleLine) {
            AutoSizeStockStatTotalValueText(
                text = value,
                fontSize = valueFontSize
            )
        } else {
            Text(
                text = value,
                color = Color(0xFFF0F0F0),
                fontSize = valueFontSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (valueFontSize * 1.1f).sp,
                softWrap = false,
                maxLines = 1
            )
        }
        // The label sits 2dp under the value; width fitting treats the item as the wider of the
        // two lines, not their sum.
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = Color(0xFFF0F0F0),
            fontSize = labelFontSize.sp,
            lineHeight = (labelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * 库存总览金额类数值文本，按给定字号单行展示。
 *
 * @param text 当前要展示的完整数值文本
 * @param fontSize 当前卡片实际展示的字号（包含全局字号与页面统一缩放结果）
 */
@Composable
private fun AutoSizeStockStatTotalValueText(
    text: String,
    fontSize: Float
) {
    // No size is computed here; fontSize arrives already multiplied by the global size and the
    // card scale, and softWrap = false with maxLines = 1 keeps it on one line.
    Text(
        text = text,
        color = Color(0xFFF0F0F0),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (fontSize * 1.1f).sp,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * 计算库存页总览数值卡片在当前宽度下的统一缩放比例。
 *
 * 从 1 开始每次减少 0.02，直到收购行与已售行的文本总宽度都不超过可用宽度，
 * 或者达到最小字号对应的比例为止。
 *
 * @param stockTotalData 库存总览数据
 * @param cardWidth 当前卡片可用宽度
 * @return 库存总览文字应复用的统一缩放比例
 */
@Composable
private fun rememberStockStatTotalTextScale(
    stockTotalData: StockTotalData,
    cardWidth: Dp
): Float {
    // Returns the measured width in pixels; an empty string returns 0 without calling the
    // measurer.
    fun measureTextWidth(
        textMeasurer: TextMeasurer,
        text: String,
        fontSize: Float,
        bold: Boolean
    ): Float {
        if (text.isEmpty()) {
            return 0f
        }
        return textMeasurer.measure(
            text = text,
            style = TextStyle(
                fontSize = fontSize.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
            ),
            softWrap = false,
            maxLines = 1
        ).size.width.toFloat()
    }

    // The value and label stack in a column, so the item is as wide as its wider line plus its
    // start padding, e.g. 10dp at density 2 is 20px, with value 80px and label 96px giving 116px.
    fun measureTextItemWidth(
        density: Density,
        valueFontSize: Float,
        labelFontSize: Float,
        textMeasurer: TextMeasurer,
        item: StockStatTotalMeasureItem,
        scale: Float
    ): Float {
        val startPadding = with(density) { item.startPaddingDp.dp.toPx() }
        return startPadding + maxOf(
            measureTextWidth(textMeasurer, item.value, valueFontSize * scale, true),
            measureTextWidth(textMeasurer, item.label, labelFontSize * scale, false)
        )
    }

    // Items in a group sit side by side, so their widths add; the sum is taken in Double and
    // narrowed back to Float.
    fun measureTextGroupWidth(
        density: Density,
        valueFontSize: Float,
        labelFontSize: Float,
        textMeasurer: TextMeasurer,
        items: List<StockStatTotalMeasureItem>,
        scale: Float
    ): Float {
        return items.sumOf { item ->
            measureTextItemWidth(
                density = density,
                valueFontSize = valueFontSize,
                labelFontSize = labelFontSize,
                textMeasurer = textMeasurer,
                item = item,
                scale = scale
            ).toDouble()
        }.toFloat()
    }

    // Adds the today and month groups of one row; the free space SpaceBetween places between them
    // is not added, so the row fits when the groups alone fit.
    fun measurePairWidth(
        density: Density,
        valueFontSize: Float,
        labelFontSize: Float,
        textMeasurer: TextMeasurer,
        leftItems: List<StockStatTotalMeasureItem>,
        rightItems: List<StockStatTotalMeasureItem>,
        scale: Float
    ): Float {
        val leftWidth = measureTextGroupWidth(
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            textMeasurer = textMeasurer,
            items = leftItems,
            scale = scale
        )
        val rightWidth = measureTextGroupWidth(
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            textMeasurer = textMeasurer,
            items = rightItems,
            scale = scale
        )
        return leftWidth + rightWidth
    }

    // Both rows must fit at the same candidate scale, so the widest row decides the scale for the
    // whole card.
    fun allStockTotalTextsFit(
        purchaseTodayItems: List<StockStatTotalMeasureItem>,
        purchaseMonthItems: List<StockStatTotalMeasureItem>,
        availableWidth: Float,
        soldTodayItems: List<StockStatTotalMeasureItem>,
        soldMonthItems: List<StockStatTotalMeasureItem>,
        density: Density,
        valueFontSize: Float,
        labelFontSize: Float,
        textMeasurer: TextMeasurer,
        candidate: Float
    ): Boolean {
        val purchaseTodayWidth = measurePairWidth(
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            textMeasurer = textMeasurer,
            leftItems = purchaseTodayItems,
            rightItems = purchaseMonthItems,
            scale = candidate
        )
        val soldTodayWidth = measurePairWidth(
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            textMeasurer = textMeasurer,
            leftItems = soldTodayItems,
            rightItems = soldMonthItems,
            scale = candidate
        )
        return purchaseTodayWidth <= availableWidth && soldTodayWidth <= availableWidth
    }

    // These are the unscaled sizes; each measurement multiplies them by the candidate scale,
    // matching how StockStatTotalItem multiplies its sizes.
    val valueFontSize = displayService.getFontSize(STOCK_STAT_TOTAL_VALUE_FONT_SIZE)
    val labelFontSize = displayService.getFontSize(STOCK_STAT_TOTAL_LABEL_FONT_SIZE)
    val minValueFontSize = displayService.getFontSize(STOCK_STAT_TOTAL_MIN_VALUE_FONT_SIZE)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Subtracts 36dp, three times the 12dp row padding, e.g. a 355dp card leaves 319dp, which is
    // 957px at density 3.
    val sidePadding = 12.dp
    val contentPadding = sidePadding * 3f
    // Clamped to at least 1px so a tiny or zero card width still gives a positive limit to compare
    // against.
    val availableWidth = with(density) {
        (cardWidth - contentPadding).toPx().coerceAtLeast(1f)
    }
    // Clamped into 0.1..1: if the minimum size is not smaller than the base size the scale stays
    // at 1, and the loop never shrinks below a tenth.
    val minScale = (minValueFontSize / valueFontSize).coerceIn(0.1f, 1f)
    // These texts, labels and the 10f padding for amount items mirror the layout above; if the
    // layout's strings or 10.dp paddings change, this list must change with it.
    val purchaseTodayItems = listOf(
        StockStatTotalMeasureItem("${stockTotalData.todayGetCars}辆", "今日收购"),
        StockStatTotalMeasureItem(stockTotalData.todayAllCost, "今日收购总支出(元)", 10f)
    )
    val purchaseMonthItems = listOf(
        StockStatTotalMeasureItem("${stockTotalData.monthGetCars}辆", "本月收购"),
        StockStatTotalMeasureItem(stockTotalData.monthAllCost, "本月收购总支出(元)", 10f)
    )
    val soldTodayItems = listOf(
        StockStatTotalMeasureItem("${stockTotalData.todaySoldCars}辆", "今日已售"),
        StockStatTotalMeasureItem(stockTotalData.todayAllProfit, "今日已售总利润(元)", 10f)
    )
    val soldMonthItems = listOf(
        StockStatTotalMeasureItem("${stockTotalData.monySoldCars}辆", "本月已售"),
        StockStatTotalMeasureItem(stockTotalData.monthAllProfit, "本月已售总利润(元)", 10f)
    )
    // Starts at full size and steps down 0.02 per pass, re-measuring all eight items each time;
    // with no overflow the loop body never runs and 1 is returned.
    var fallbackScale = 1f
    while (
        fallbackScale > minScale &&
        !allStockTotalTextsFit(
            purchaseTodayItems = purchaseTodayItems,
            purchaseMonthItems = purchaseMonthItems,
            availableWidth = availableWidth,
            soldTodayItems = soldTodayItems,
            soldMonthItems = soldMonthItems,
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            textMeasurer = textMeasurer,
            candidate = fallbackScale
        )
    ) {
        // Float steps can pass below minScale, e.g. with minScale 0.43 the loop stops at 0.42,
        // about 29 steps down from 1.
        fallbackScale -= 0.02f
    }
    // Pulls an overshoot back up to the floor, so 0.42 becomes 0.43; when text still overflows at
    // this scale it is returned anyway and the rows render past the width.
    return fallbackScale.coerceAtLeast(minScale)
}
