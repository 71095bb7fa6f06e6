/*
 * Draws the sold-statistics card: a stretched background image holding either a two-row manager
 * layout or a single staff row of value-over-label items, with an optional loading spinner on top.
 * SoldStat works out the role flags from bookService, first synchronously and then again on
 * Dispatchers.IO, and routes clicks either to the statistics page or to a no-permission modal.
 * Text size is fitted in two stages. First, rememberSoldStatTextScale binary-searches for a scale
 * at which the measured widths of every row fit the card. Then each Text reports width overflow
 * through LocalSoldStatTextOverflow, which lowers an extra scale factor by 10% per report until
 * the text fits. The extra factor resets to 1 whenever the data signature, role, arrow visibility
 * or card width changes.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage
import coil.request.ImageRequest

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base label size in sp, passed through displayService.getFontSize before textScale is applied.
 */
private const val SOLD_STAT_LABEL_FONT_SIZE = 10f
/**
 * Floor for both the fitted scale and the overflow scale, so text never shrinks below 5% of its
 * base size and never reaches zero.
 */
private const val SOLD_STAT_MIN_TEXT_SCALE = 0.05f
/**
 * Base value size in sp, treated the same way as the label size.
 */
private const val SOLD_STAT_VALUE_FONT_SIZE = 14f

/**
 * A bookId of zero or less means the book currently selected in bookService. The two signal
 * parameters are used only as LaunchedEffect keys, so changing either one re-reads the
 * permissions. soldData falls back to bookManagerService's book when it is not passed.
 */
@Composable
fun SoldStat(
    bookId: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    cashbookPermissionRefreshSignal: Long = 0L,
    loading: Boolean = false,
    soldData: SoldData = bookManagerService.getBook().soldData,
    hideArrow: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // This lookup only seeds the initial state below, so the card has role flags before the effect
    // has run.
    val currentBook = bookService.getBook(bookId.takeIf { it > 0 } ?: bookService.bookId)
    // True for the "管理员" role or when the book grants getStatistics. A null book gives false.
    // Because remember is keyed on bookId, switching books re-seeds the value.
    var statAuth by remember(bookId) { mutableStateOf(currentBook?.bookRole == "管理员" || currentBook?.getStatistics == true) }
    var isManager by remember(bookId) { mutableStateOf(isSoldStatManagerRole(currentBook?.bookRole.orEmpty())) }

    // When any key changes, the running effect is cancelled and restarted, so a stale IO lookup
    // cannot outlive its keys.
    LaunchedEffect(bookId, cashbookHomeReloadSignal, cashbookPermissionRefreshSignal) {
        // Resolved again on every run because bookService.bookId may have changed since
        // composition.
        val currentBookId = currentBookId(bookId)
        // With no book, both flags drop to false and the IO lookup is skipped.
        if (currentBookId <= 0L) {
            statAuth = false
            isManager = false
            return@LaunchedEffect
        }
        // Quick refresh. If the book is missing, the previous flags stay until the IO result
        // arrives.
        val book = bookService.getBook(currentBookId)
        if (book != null) {
            statAuth = book.bookRole == "管理员" || book.getStatistics
            isManager = isSoldStatManagerRole(book.bookRole)
        }
        // The same check, repeated off the main thread. first is statAuth and second is isManager.
        // A null latestBook yields (false, false), because orEmpty gives a role that matches
        // neither manager string.
        val result = withContext(Dispatchers.IO) {
            val latestBook = bookService.getBook(currentBookId)
            (latestBook != null && (latestBook.bookRole == "管理员" || latestBook.getStatistics)) to
                isSoldStatManagerRole(latestBook?.bookRole.orEmpty())
        }
        // The selected book may have changed while the permission lookup was running.
        if (currentBookId != currentBookId(bookId)) return@LaunchedEffect
        statAuth = result.first
        isManager = result.second
    }

    // The click handler sits on the outer card. It does nothing for non-managers or when hideArrow
    // is set, so hiding the arrow also disables navigation.
    SoldStatContent(
        soldData = soldData,
        loading = loading,
        hideArrow = hideArrow,
        statAuth = statAuth,
        isManager = isManager,
        modifier = modifier.clickable {
            if (!hideArrow && isManager) {
                if (statAuth) {
                    // The sold filter is copied into the statistics service before navigation is
                    // requested.
                    syncStatisticsDateRange(bookId)
                    // bookId is resolved at click time, so a zero parameter sends the selected
                    // book's id.
                    onNavigate("pages/book/statistics/statistics_analysis/statistics_analysis", mapOf("status" to "已售", "bookId" to currentBookId(bookId)))
                } else {
                    // Managers without statistics permission get a modal that has only a confirm
                    // button.
                    Uni.showModal(
                        content = "您暂无权限查看详细统计，请联系账本管理员开通权限",
                        showCancel = false,
                        confirmText = "知道了"
                    )
                }
            }
        }
    )
}

/**
 * Positive ids pass through unchanged. Otherwise the result is bookService.bookId, which may
 * itself be zero; callers reject that by checking <= 0.
 */
private fun currentBookId(bookId: Long): Long = if (bookId > 0) bookId else bookService.bookId

/**
 * Copies the sold-page filter params into bookStatisticsSoldService for the resolved book. It does
 * nothing when no book resolves.
 */
private fun syncStatisticsDateRange(bookId: Long) {
    val currentBookId = currentBookId(bookId)
    if (currentBookId <= 0L) return
    val soldParams: SoldFilterParams = bookSoldBillService.soldParams
    // The book id is set before the params are copied.
    bookStatisticsSoldService.setCurrentBookId(currentBookId)
    bookStatisticsSoldService.updateSoldStatParamsFromSold(soldParams)
}

/**
 * Parallel lists in which names[i] labels values[i]. getSoldStaffDisplay always fills exactly two
 * entries in each.
 */
private data class SoldStatStaffDisplayData(
    val names: List<String>,
    val values: List<String>
)

/**
 * Overflow callback shared by every stat text under SoldStatContent's provider. The default no-op
 * applies to any text composed outside it.
 */
private val LocalSoldStatTextOverflow = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Both "管理员" and "合伙人" get the manager layout, but only "管理员" grants statistics access without
 * getStatistics.
 */
internal fun isSoldStatManagerRole(role: String): Boolean = role == "管理员" || role == "合伙人"

/**
 * Stacks the background, the fitted rows and the loading overlay inside one rounded card. It also
 * owns the overflow scale that the texts lower through the composition local.
 */
@Composable
private fun SoldStatContent(
    soldData: SoldData,
    loading: Boolean,
    hideArrow: Boolean,
    statAuth: Boolean,
    isManager: Boolean,
    modifier: Modifier = Modifier
) {
    // The manager layout is two 40dp rows plus a 2dp spacer (82dp), centred in 96dp. The staff
    // layout is one row.
    val contentHeight = if (isManager) 96.dp else 55.dp
    val context = LocalContext.current
    // Remembered per Context with a fixed memory cache key and no crossfade, so recompositions
    // reuse the same background request.
    val soldStatImageRequest = remember(context) {
        ImageRequest.Builder(context)
            .data(R.drawable.stat_bg)
            .crossfade(false)
            .memoryCacheKey("sold_stat_bg")
            .build()
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip applies to the background and the loading overlay alike.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(contentHeight)
                .clip(RoundedCornerShape(7.5.dp))
        ) {
            // FillBounds stretches the image to the card whatever its aspect ratio.
            AsyncImage(
                model = soldStatImageRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            // maxWidth from here is the card width that the fit search measures against.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Must equal the arrow condition in SoldStatManagerRows, so the measured width
                // includes the arrow exactly when it is drawn.
                val arrowVisible = !hideArrow && isManager && statAuth
                // Returns 1 when everything fits at full size, otherwise the largest fitting scale
                // it finds.
                val baseStyleScale = rememberSoldStatTextScale(
                    data = soldData,
                    isManager = isManager,
                    showArrow = arrowVisible,
                    cardWidth = maxWidth
                )
                // Joined string of every displayed field, used as a key so new numbers reset the
                // overflow shrink.
                val styleChangeKey = soldStatContentSignature(soldData)
                // Extra shrink factor, lowered whenever a text reports that it overflowed.
                val overflowScale = remember(styleChangeKey, isManager, arrowVisible, maxWidth) {
                    // Starts at 1, meaning no extra shrink, and returns to 1 whenever any key
                    // changes, for example when a rotation changes maxWidth.
                    mutableFloatStateOf(1f)
                }
                // The smaller value wins, so overflow reports can only shrink text below the
                // measured fit, never enlarge it.
                val textScale = minOf(baseStyleScale, overflowScale.floatValue)
                // Each report sets the overflow scale to 90% of the current effective scale,
                // floored at 0.05. Example: base 0.8 with overflow 1 gives textScale 0.8. One
                // report sets overflow to 0.72, and if that still overflows the next drop is to
                // 0.648. Further reports in the same pass compute the same value and are ignored
                // by the check below.
                val reportTextOverflow = {
                    val next = (textScale * 0.9f).coerceAtLeast(SOLD_STAT_MIN_TEXT_SCALE)
                    if (next < overflowScale.floatValue) {
                        // Writing the state triggers recomposition with the smaller scale.
                        overflowScale.floatValue = next
                    }
                }
                CompositionLocalProvider(LocalSoldStatTextOverflow provides reportTextOverflow) {
                    if (isManager) {
                        SoldStatManagerRows(
                            data = soldData,
                            hideArrow = hideArrow,
                            statAuth = statAuth,
                            isManager = isManager,
                            textScale = textScale
                        )
                    } else {
                        SoldStatStaffRow(
                            data = soldData,
                            textScale = textScale
                        )
                    }
                }
            }

            // Drawn after the content so it stacks on top. matchParentSize covers the card without
            // changing its size.
            if (loading) {
                SoldStatLoading(modifier = Modifier.matchParentSize())
            }
        }
    }
}

/**
 * Two 40dp rows. The top row is a SpaceBetween Row of three groups: total sold with total profit,
 * average stock age, and the average or remaining profit with the optional arrow. The bottom row
 * holds exactly three children, placed by soldStatManagerRowsPolicy at the start, the centre and
 * the end.
 */
@Composable
private fun SoldStatManagerRows(
    data: SoldData,
    hideArrow: Boolean,
    statAuth: Boolean,
    isManager: Boolean,
    textScale: Float
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // Same condition as in SoldStatContent, which the width fitting relies on.
        val arrowVisible = !hideArrow && isManager && statAuth
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SoldStatItem(
                    value = "${data.allCars}辆",
                    label = "总售",
                    modifier = Modifier,
                    textScale = textScale
                )
                // singleLineValue only routes the value through AutoSizeSoldStatValueText.
                SoldStatItem(
                    value = normalizeDisplayValue(data.allMoney),
                    label = "总利润(元)",
                    modifier = Modifier.padding(start = 15.dp),
                    singleLineValue = true,
                    textScale = textScale
                )
            }
            SoldStatItem(
                value = normalizeDisplayValue(data.perDays) + "天",
                label = "平均库龄",
                modifier = Modifier,
                textScale = textScale
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Value and label apply the same remainProfit test, so they always stay paired.
                SoldStatItem(
                    value = managerAverageValue(data),
                    label = managerAverageLabel(data),
                    modifier = Modifier,
                    hAlign = Alignment.End,
                    singleLineValue = true,
                    textScale = textScale
                )
                if (arrowVisible) {
                    SoldStatisticsArrow(
                        modifier = Modifier.padding(start = 5.dp),
                        textScale = textScale
                    )
                }
            }
        }

        // Part of the 82dp total assumed by contentHeight.
        Spacer(modifier = Modifier.height(2.dp))

        // The policy places children by index. The centre Box and the end Row are always emitted
        // even when empty, so the indices never shift.
        Layout(
            content = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoldStatItem(
                        value = "${data.getCars}辆",
                        label = "我收",
                        modifier = Modifier,
                        textScale = textScale
                    )
                    SoldStatItem(
                        value = "${data.soldCars}辆",
                        label = "我售",
                        modifier = Modifier.padding(start = 7.5.dp),
                        textScale = textScale
                    )
                    // The label comes from bookManagerService's book role, not from the isManager
                    // flag passed here.
                    SoldStatItem(
                        value = normalizeDisplayValue(data.myMoney),
                        label = managerProfitLabel(),
                        modifier = Modifier.padding(start = 7.5.dp),
                        singleLineValue = true,
                        textScale = textScale
                    )
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // False only when the approval total is zero and surplusSale is non-zero. In
                    // that case the centre slot stays an empty Box.
                    if (showSoldApprovalFlag(data)) {
                        SoldStatItem(
                            value = approvalText(data),
                            label = "待审批总计(元)",
                            modifier = Modifier,
                            hAlign = Alignment.CenterHorizontally,
                            singleLineValue = true,
                            textScale = textScale
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // Reached only with a zero approval and a non-zero surplusSale.
                    // showSoldSaleFlag is then true, so the end group shows the unpaid amount
                    // followed by the receivable.
                    if (!showSoldApprovalFlag(data)) {
                        SoldStatItem(
                            value = normalizeDisplayValue(data.surplusCost),
                            label = "剩余未付(元)",
                            modifier = Modifier,
                            singleLineValue = true,
                            textScale = textScale
                        )
                    }
                    // Example: approval "50", surplusSale "0", surplusCost "120" makes
                    // showSoldSaleFlag false. The centre then shows the approval of 50, and this
                    // slot shows the unpaid 120.
                    if (showSoldSaleFlag(data)) {
                        SoldStatItem(
                            value = normalizeDisplayValue(data.surplusSale),
                            label = "剩余未收(元)",
                            modifier = Modifier.padding(start = 10.dp),
                            hAlign = Alignment.End,
                            singleLineValue = true,
                            textScale = textScale
                        )
                    } else {
                        SoldStatItem(
                            value = normalizeDisplayValue(data.surplusCost),
                            label = "剩余未付(元)",
                            modifier = Modifier.padding(start = 10.dp),
                            hAlign = Alignment.End,
                            singleLineValue = true,
                            textScale = textScale
                        )
                    }
                }
            },
            measurePolicy = soldStatManagerRowsPolicy,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 12.dp)
        )
    }
}

/**
 * Five items spread by SpaceBetween. The two money slots come from getSoldStaffDisplay, whose
 * lists always have two entries, so the getOrElse fallbacks are not reached.
 */
@Composable
private fun SoldStatStaffRow(
    data: SoldData,
    textScale: Float
) {
    val staffDisplay = getSoldStaffDisplay(data)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 2.dp, end = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoldStatItem(value = "${data.allCars}辆", label = "总售", textScale = textScale)
        SoldStatItem(value = "${data.soldCars}辆", label = "我售", textScale = textScale)
        SoldStatItem(value = "${data.getCars}辆", label = "我收", textScale = textScale)
        SoldStatItem(
            value = staffDisplay.values.getOrElse(0) { "0" },
            label = staffDisplay.names.getOrElse(0) { "总提成(元)" },
            singleLineValue = true,
            textScale = textScale
        )
        SoldStatItem(
            value = staffDisplay.values.getOrElse(1) { "0" },
            label = staffDisplay.names.getOrElse(1) { "总业绩(元)" },
            hAlign = Alignment.End,
            singleLineValue = true,
            textScale = textScale
        )
    }
}

/**
 * A value stacked over a label. Each size is displayService.getFontSize of the base size times
 * textScale; for example, a returned 14 at scale 0.5 gives a 7sp value. Both lines are single,
 * never wrap, and report width overflow so the card can shrink further.
 */
@Composable
private fun SoldStatItem(
    value: String,
    label: String,
    hAlign: Alignment.Horizontal = Alignment.Start,
    singleLineValue: Boolean = false,
    textScale: Float = 1f,
    modifier: Modifier = Modifier
) {
    val valueFontSize = displayService.getFontSize(SOLD_STAT_VALUE_FONT_SIZE) * textScale
    val labelFontSize = displayService.getFontSize(SOLD_STAT_LABEL_FONT_SIZE) * textScale
    val reportTextOverflow = LocalSoldStatTextOverflow.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = hAlign
    ) {
        // Both branches use the same colour, weight, line height and overflow reporting.
        if (singleLineValue) {
            AutoSizeSoldStatValueText(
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
                maxLines = 1,
                onTextLayout = { result ->
                    if (result.didOverflowWidth) reportTextOverflow()
                }
            )
        }
        // The label also reports overflow, because at small widths a long label can be wider than
        // its value.
        Text(
            text = label,
            color = Color(0xFFF0F0F0),
            fontSize = labelFontSize.sp,
            lineHeight = (labelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(top = 2.dp),
            onTextLayout = { result ->
                if (result.didOverflowWidth) reportTextOverflow()
            }
        )
    }
}

/**
 * Draws at the size it is given and never resizes itself. Any shrinking happens upstream, when its
 * overflow report lowers textScale.
 */
@Composable
private fun AutoSizeSoldStatValueText(
    text: String,
    fontSize: Float
) {
    val reportTextOverflow = LocalSoldStatTextOverflow.current
    Text(
        text = text,
        color = Color(0xFFF0F0F0),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (fontSize * 1.1f).sp,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { result ->
            if (result.didOverflowWidth) reportTextOverflow()
        }
    )
}

/**
 * A 12dp arrow icon over a transparent "统计" label that reserves a label line. arrowWidth measures
 * the same string, so the fit matches the drawn width.
 */
@Composable
private fun SoldStatisticsArrow(modifier: Modifier = Modifier, textScale: Float = 1f) {
    val labelFontSize = displayService.getFontSize(SOLD_STAT_LABEL_FONT_SIZE) * textScale
    val reportTextOverflow = LocalSoldStatTextOverflow.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.arrow5),
                contentDescription = null,
                modifier = Modifier.requiredSize(12.dp)
            )
        }
        // The text is invisible but still takes part in layout and overflow reporting.
        Text(
            text = "统计",
            color = Color.Transparent,
            fontSize = labelFontSize.sp,
            lineHeight = (labelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { result ->
                if (result.didOverflowWidth) reportTextOverflow()
            }
        )
    }
}

/**
 * A centred 34dp spinner drawn over the card content.
 */
@Composable
private fun SoldStatLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = Color(0xFFF0F0F0),
            strokeWidth = 3.dp,
        )
    }
}

/**
 * The measurements rerun on each composition of the caller; only the TextMeasurer is remembered.
 * The function returns 1, or the largest fitting scale found by bisection, less 1%.
 */
@Composable
private fun rememberSoldStatTextScale(
    data: SoldData,
    isManager: Boolean,
    showArrow: Boolean,
    cardWidth: Dp
): Float {
    val valueFontSize = displayService.getFontSize(SOLD_STAT_VALUE_FONT_SIZE)
    val labelFontSize = displayService.getFontSize(SOLD_STAT_LABEL_FONT_SIZE)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Card width minus 26dp, which covers the 12dp padding on each side of the rows with 2dp to
    // spare. It is floored at 1px so that a zero-width card still gives a positive target.
    val targetWidth = with(density) { (cardWidth - 26.dp).toPx() }.coerceAtLeast(1f)
    val staffDisplay = getSoldStaffDisplay(data)

    // These lists mirror the items and start paddings that the rows draw. If a row's content or
    // padding changes, the matching list must change too, or the fit will be computed for
    // different text.
    val managerTop = listOf(
        SoldStatMeasureItem("${data.allCars}辆", "总售"),
        SoldStatMeasureItem(normalizeDisplayValue(data.allMoney), "总利润(元)", startPaddingDp = 15f)
    )
    val managerMiddle = listOf(
        SoldStatMeasureItem(normalizeDisplayValue(data.perDays) + "天", "平均库龄")
    )
    val managerAverage = listOf(
        SoldStatMeasureItem(managerAverageValue(data), managerAverageLabel(data))
    )
    val managerBottom = listOf(
        SoldStatMeasureItem("${data.getCars}辆", "我收"),
        SoldStatMeasureItem("${data.soldCars}辆", "我售", startPaddingDp = 7.5f),
        SoldStatMeasureItem(normalizeDisplayValue(data.myMoney), managerProfitLabel(), startPaddingDp = 7.5f)
    )
    // Mirrors the bottom row's centre and end slots in both cases: the approval with the sale or
    // cost when approval is shown, otherwise the cost followed by the sale.
    val managerBalance = listOf(
        SoldStatMeasureItem(
            if (showSoldApprovalFlag(data)) approvalText(data) else normalizeDisplayValue(data.surplusCost),
            if (showSoldApprovalFlag(data)) "待审批总计(元)" else "剩余未付(元)"
        ),
        SoldStatMeasureItem(
            normalizeDisplayValue(if (showSoldSaleFlag(data)) data.surplusSale else data.surplusCost),
            if (showSoldSaleFlag(data)) "剩余未收(元)" else "剩余未付(元)",
            startPaddingDp = 10f
        )
    )
    val staffItems = listOf(
        SoldStatMeasureItem("${data.allCars}辆", "总售"),
        SoldStatMeasureItem("${data.soldCars}辆", "我售"),
        SoldStatMeasureItem("${data.getCars}辆", "我收"),
        SoldStatMeasureItem(staffDisplay.values.getOrElse(0) { "0" }, staffDisplay.names.getOrElse(0) { "总提成(元)" }),
        SoldStatMeasureItem(staffDisplay.values.getOrElse(1) { "0" }, staffDisplay.names.getOrElse(1) { "总业绩(元)" })
    )

    // One check at a given scale. For managers both rows must fit; for staff only the single row.
    fun fits(scale: Float): Boolean {
        return soldStatFits(
            isManager = isManager,
            arrowVisible = showArrow,
            targetWidth = targetWidth,
            managerTop = managerTop,
            managerMiddle = managerMiddle,
            managerAverage = managerAverage,
            density = density,
            valueFontSize = valueFontSize,
            labelFontSize = labelFontSize,
            measurer = measurer,
            scale = scale,
            managerBottom = managerBottom,
            managerBalance = managerBalance,
            staffItems = staffItems
        )
    }

    // Returns 1 without any search when full size already fits.
    if (fits(1f)) return 1f
    // Binary search for the largest scale at which every row still fits.
    var low = SOLD_STAT_MIN_TEXT_SCALE
    // The invariant is that low always holds the floor or a scale that fit, and high holds a scale
    // that did not.
    var high = 1f
    // 14 halvings narrow the 0.95-wide interval to about 0.95/16384, roughly 0.00006.
    repeat(14) {
        val middle = (low + high) / 2f
        if (fits(middle)) low = middle else high = middle
    }
    // Takes 1% off the found scale and floors it again. Example: low 0.8 returns 0.792.
    return (low * 0.99f).coerceAtLeast(SOLD_STAT_MIN_TEXT_SCALE)
}

/**
 * The strings and left padding of one drawn item, used only for width measurement.
 */
private data class SoldStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f
)

/**
 * Width in pixels of one unwrapped line at the given sp size. Empty text returns 0 without
 * measuring.
 */
private fun measureTextWidth(
    measurer: TextMeasurer,
    text: String,
    fontSize: Float,
    bold: Boolean
): Float {
    if (text.isEmpty()) return 0f
    return measurer.measure(
        text = text,
        style = TextStyle(
            fontSize = fontSize.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        ),
        softWrap = false,
        maxLines = 1
    ).size.width.toFloat()
}

/**
 * Start padding plus the wider of value and label, matching the Column that stacks them. Example:
 * at density 2, a 15dp padding is 30px, so a value of 80px and a label of 60px give 110px.
 */
private fun itemWidth(
    item: SoldStatMeasureItem,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    return with(density) { item.startPaddingDp.dp.toPx() } +
        max(
            measureTextWidth(measurer, item.value, valueFontSize * scale, bold = true),
            measureTextWidth(measurer, item.label, labelFontSize * scale, bold = false)
        )
}

/**
 * Summed as Double because sumOf has no Float overload, then converted back to Float.
 */
private fun groupWidth(
    items: List<SoldStatMeasureItem>,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float = items.sumOf { itemWidth(it, density, valueFontSize, labelFontSize, measurer, scale).toDouble() }.toFloat()

/**
 * Zero when hidden. Otherwise 5dp of padding plus the wider of the 12dp icon and the "统计" label.
 */
private fun arrowWidth(
    enabled: Boolean,
    density: Density,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    if (!enabled) return 0f
    return with(density) { 5.dp.toPx() } + max(
        with(density) { 12.dp.toPx() },
        measureTextWidth(measurer, "统计", labelFontSize * scale, bold = false)
    )
}

/**
 * Adds up the three top groups and the arrow. SpaceBetween gaps are not counted, so this is the
 * minimum width the row needs.
 */
private fun managerTopWidth(
    managerTop: List<SoldStatMeasureItem>,
    managerMiddle: List<SoldStatMeasureItem>,
    managerAverage: List<SoldStatMeasureItem>,
    arrowVisible: Boolean,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    return groupWidth(managerTop, density, valueFontSize, labelFontSize, measurer, scale) +
        groupWidth(managerMiddle, density, valueFontSize, labelFontSize, measurer, scale) +
        groupWidth(managerAverage, density, valueFontSize, labelFontSize, measurer, scale) +
        arrowWidth(arrowVisible, density, labelFontSize, measurer, scale)
}

/**
 * Minimum width of the bottom row: the start group plus the balance items.
 */
private fun managerBottomWidth(
    managerBottom: List<SoldStatMeasureItem>,
    managerBalance: List<SoldStatMeasureItem>,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    return groupWidth(managerBottom, density, valueFontSize, labelFontSize, measurer, scale) +
        groupWidth(managerBalance, density, valueFontSize, labelFontSize, measurer, scale)
}

private fun staffWidth(
    staffItems: List<SoldStatMeasureItem>,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float = groupWidth(staffItems, density, valueFontSize, labelFontSize, measurer, scale)

/**
 * The role picks the rows that must fit. For managers, both rows must be at or below targetWidth.
 */
private fun soldStatFits(
    isManager: Boolean,
    arrowVisible: Boolean,
    targetWidth: Float,
    managerTop: List<SoldStatMeasureItem>,
    managerMiddle: List<SoldStatMeasureItem>,
    managerAverage: List<SoldStatMeasureItem>,
    managerBottom: List<SoldStatMeasureItem>,
    managerBalance: List<SoldStatMeasureItem>,
    staffItems: List<SoldStatMeasureItem>,
    density: Density,
    valueFontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Boolean {
    return if (isManager) {
        managerTopWidth(managerTop, managerMiddle, managerAverage, arrowVisible, density, valueFontSize, labelFontSize, measurer, scale) <= targetWidth &&
            managerBottomWidth(managerBottom, managerBalance, density, valueFontSize, labelFontSize, measurer, scale) <= targetWidth
    } else {
        staffWidth(staffItems, density, valueFontSize, labelFontSize, measurer, scale) <= targetWidth
    }
}

/**
 * Any role other than "管理员" or "合伙人" gets the commission label; those two get the profit label.
 */
private fun managerProfitLabel(): String {
    val bookRole = bookManagerService.getBook().bookRole
    if (bookRole != "管理员" && bookRole != "合伙人") {
        return "我的提成(元)"
    }
    return "我的利润(元)"
}

/**
 * A blank or zero remainProfit, such as "0.00", falls back to per.
 */
private fun managerAverageValue(data: SoldData): String {
    if (data.remainProfit.isNotBlank() && !isZeroText(data.remainProfit)) {
        return normalizeDisplayValue(data.remainProfit)
    }
    return normalizeDisplayValue(data.per)
}

private fun managerAverageLabel(data: SoldData): String {
    if (data.remainProfit.isNotBlank() && !isZeroText(data.remainProfit)) {
        return "剩余未分配利润(元)"
    }
    return "平均利润(元/辆)"
}

/**
 * False only when the approval is zero and surplusSale is non-zero. A zero approval always makes
 * showSoldSaleFlag true, so the last term never decides the result alone.
 */
private fun showSoldApprovalFlag(data: SoldData): Boolean =
    !isZeroText(approvalText(data)) || isZeroText(data.surplusSale) || !showSoldSaleFlag(data)

/**
 * True when the approval is zero. Otherwise it is false only if surplusSale is zero while
 * surplusCost is not.
 */
private fun showSoldSaleFlag(data: SoldData): Boolean {
    val saleVisible = !(isZeroText(data.surplusSale) && !isZeroText(data.surplusCost))
    return isZeroText(approvalText(data)) || saleVisible
}

/**
 * The text form is preferred. When it is blank, allApproval is converted with toString. Either way
 * the result is normalised.
 */
private fun approvalText(data: SoldData): String {
    val allApprovalText = data.allApprovalText
    return normalizeDisplayValue(if (allApprovalText.isBlank()) data.allApproval.toString() else allApprovalText)
}

/**
 * A non-zero approval replaces the second slot with the pending amount. The exception is when both
 * myMoney and allMoney are non-zero: that case falls through to the default commission and
 * performance pair.
 */
private fun getSoldStaffDisplay(data: SoldData): SoldStatStaffDisplayData {
    val myMoney = normalizeDisplayValue(data.myMoney)
    val allMoney = normalizeDisplayValue(data.allMoney)
    val approval = approvalText(data)
    val myMoneyZero = isZeroText(myMoney)
    val allMoneyZero = isZeroText(allMoney)
    val approvalZero = isZeroText(approval)
    if (!myMoneyZero && allMoneyZero && !approvalZero) {
        return SoldStatStaffDisplayData(listOf("总提成(元)", "(已售)我的待审批金额(元)"), listOf(myMoney, approval))
    }
    // Only in this case does the first slot show total performance instead of commission.
    if (myMoneyZero && !allMoneyZero && !approvalZero) {
        return SoldStatStaffDisplayData(listOf("总业绩(元)", "(已售)我的待审批金额(元)"), listOf(allMoney, approval))
    }
    if (myMoneyZero && allMoneyZero && !approvalZero) {
        return SoldStatStaffDisplayData(listOf("总提成(元)", "(已售)我的待审批金额(元)"), listOf(myMoney, approval))
    }
    return SoldStatStaffDisplayData(listOf("总提成(元)", "总业绩(元)"), listOf(myMoney, allMoney))
}

/**
 * Joined with NUL so that neighbouring fields cannot run together. For example, "1" then "23" and
 * "12" then "3" give different keys.
 */
private fun soldStatContentSignature(data: SoldData): String = listOf(
    data.allMoney,
    data.myMoney,
    data.per,
    data.remainProfit,
    data.surplusCost,
    data.surplusSale,
    data.allCars,
    data.getCars,
    data.soldCars,
    data.perDays,
    data.allApproval,
    data.allApprovalText
).joinToString("\u0000")

/**
 * Trims the value. A blank string or the literal "null", "undefined" or "NaN" becomes "0".
 */
private fun normalizeDisplayValue(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isNotBlank() && trimmed != "null" && trimmed != "undefined" && trimmed != "NaN") {
        return trimmed
    }
    return "0"
}

/**
 * Int counterpart, so callers can normalise both kinds of field the same way.
 */
private fun normalizeDisplayValue(value: Int): String = value.toString()

private fun isZeroText(value: String): Boolean {
    val cleaned = value.trim().replace(",", "").replace("元", "")
    if (cleaned.isBlank()) return true
    return cleaned.toDoubleOrNull() == 0.0
}

// Places the first child at the start, the last one at the end and anything between centred.
private val soldStatManagerRowsPolicy = MeasurePolicy { measurables, constraints ->
    val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
    // Minimums are dropped so that children can be narrower than the row. Each child may still use
    // the full width.
    val placeables = measurables.map { it.measure(childConstraints) }
    // The row takes the whole maximum width and height, which the caller fixes with fillMaxWidth
    // and height(40.dp).
    val width = constraints.maxWidth
    val height = constraints.maxHeight
    layout(width, height) {
        placeables.forEachIndexed { index, placeable ->
            val x = when (index) {
                0 -> 0
                // Checked after index 0, so a single child is placed at the start.
                placeables.lastIndex -> width - placeable.width
                else -> (width - placeable.width) / 2
            }
            // Vertically centred. Example: a 40px-high row holding a 30px child gives y = 5; a
            // 300px-wide row centres a 100px middle child at x = 100.
            placeable.placeRelative(x, (height - placeable.height) / 2)
        }
    }
}
