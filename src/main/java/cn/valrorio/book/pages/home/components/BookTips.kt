/*
 * Shows a one-row reminder bar for a book's stock or sold vehicles. A keyed effect loads tip
 * counts on the IO dispatcher and turns them into tip items. It stores them in a BookTipsState
 * together with the book id and status they belong to. Rendering uses that state only when it
 * matches the current book and status, animates the bar's height between 0 and 35 dp, and rotates
 * the visible tip every five seconds. A refresh sequence number in the state lets a later request,
 * or disposal, make an earlier in-flight result be dropped.
 */
package cn.valrorio.book.pages.home.components

import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.getBookTipsService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.TipsInfo
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getDisplayService
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The status string is both part of the state's binding key and the "status" navigation argument;
 * every type other than SOLD maps to the stock value.
 */
private const val STOCK_TIPS_STATUS = "库存"
private const val SOLD_TIPS_STATUS = "已售"

@Composable
fun rememberBookTipsState(): BookTipsState = remember { BookTipsState() }

/**
 * A bookId of 0 or less falls back to the book manager's current book. A change of the resolved
 * book, the type or cashbookHomeReloadSignal restarts the load. The signal's value is only
 * recorded, so any new value forces a reload.
 */
@Composable
fun BookTips(
    type: BookTipsType = BookTipsType.STOCK,
    bookId: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    state: BookTipsState = rememberBookTipsState(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val fontScaleLevel by getDisplayService().fontScaleLevel.collectAsState()
    val status = if (type == BookTipsType.SOLD) SOLD_TIPS_STATUS else STOCK_TIPS_STATUS
    val currentBookId = if (bookId > 0L) bookId else getBookManagerService().currentBookId
    // Shows nothing while the state still holds another book's or status's tips. Example:
    // switching from STOCK to SOLD hides the stock tips at once, before the effect clears them.
    val displayTipsList = if (state.initialized && state.boundBookId == currentBookId && state.boundStatus == status) state.tipsList else emptyList()
    // The target is 35 dp only when there are tips and expanded is set. The same 220 ms tween
    // drives the collapse, which the early return below waits for.
    val animatedHeight by animateDpAsState(
        targetValue = if (displayTipsList.isNotEmpty() && state.expanded) 35.dp else 0.dp,
        animationSpec = tween(durationMillis = 220),
        label = "BookTipsHeight"
    )

    LaunchedEffect(currentBookId, status, cashbookHomeReloadSignal) {
        val requestedBookId = resolveBookId(currentBookId)
        // With no usable book id, the state is reset to an uninitialized, collapsed, empty binding
        // and no request is made.
        if (requestedBookId <= 0L) {
            state.initialized = false
            state.boundBookId = 0L
            state.boundStatus = status
            state.lastReloadSignal = 0L
            state.expanded = false
            state.tipsList = emptyList()
            state.currentIndex = 0
            return@LaunchedEffect
        }
        // A reload for the same book and status keeps the current list and index on screen during
        // the refresh; only a new binding clears them first.
        val shouldReset = !(state.initialized && state.boundBookId == requestedBookId && state.boundStatus == status)
        if (shouldReset) {
            state.expanded = false
            state.tipsList = emptyList()
            state.currentIndex = 0
        }
        state.boundBookId = requestedBookId
        state.boundStatus = status
        // Each run claims a new sequence number. A later run or disposal increments it again,
        // which makes this run's result stale.
        val requestId = state.refreshSequence + 1L
        state.refreshSequence = requestId
        // Any exception thrown while getting the service or fetching becomes null, which
        // buildTipList turns into an empty list, so the bar collapses.
        val nextTips = withContext(Dispatchers.IO) {
            runCatching {
                val service = getBookTipsService()
                if (type == BookTipsType.SOLD) {
                    service.getSoldTips(requestedBookId)
                } else {
                    service.getStockTips(requestedBookId)
                }
            }.getOrNull()
        }
        // Ignore the result if a newer request or a different book/status took over meanwhile
        if (requestId != state.refreshSequence || state.boundBookId != requestedBookId || state.boundStatus != status) {
            return@LaunchedEffect
        }
        state.initialized = true
        state.boundBookId = requestedBookId
        state.boundStatus = status
        state.lastReloadSignal = cashbookHomeReloadSignal
        state.tipsList = buildTipList(nextTips)
        // Keeps the old index inside the new list. Example: index 4 with a new list of 3 becomes
        // 2; an empty list gives the range 0..0, so the index becomes 0.
        state.currentIndex = state.currentIndex.coerceIn(0, (state.tipsList.size - 1).coerceAtLeast(0))
        // For a new binding, expanded goes false, waits 16 ms, then goes true, so the bar opens
        // from a collapsed target.
        if (state.tipsList.isNotEmpty() && shouldReset) {
            state.expanded = false
            delay(16)
            state.expanded = true
        } else if (state.tipsList.isNotEmpty()) {
            state.expanded = true
        } else {
            state.expanded = false
        }
    }

    // Keyed on the state object, so the increment also runs when a different instance is passed
    // in; any outstanding load then fails its sequence check.
    DisposableEffect(state) {
        onDispose {
            // Invalidates any request still in flight
            state.refreshSequence += 1L
        }
    }

    // Restarts for each new list, so rotation timing begins again. With zero or one tip there is
    // nothing to rotate. Example: with 3 tips the index goes 0, 1, 2, 0 every 5 s.
    LaunchedEffect(state.tipsList) {
        if (state.tipsList.size <= 1) return@LaunchedEffect
        state.currentIndex = state.currentIndex.coerceIn(0, state.tipsList.lastIndex)
        while (true) {
            delay(5000)
            // The list can change between ticks. The modulo keeps the index in range, and the
            // emptiness check avoids an integer division by zero.
            if (state.tipsList.isNotEmpty()) {
                state.currentIndex = (state.currentIndex + 1) % state.tipsList.size
            }
        }
    }

    // The bar stays composed while its height shrinks to 0 after the list empties, so the collapse
    // stays visible.
    if (displayTipsList.isEmpty() && animatedHeight <= 0.dp) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(animatedHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.padding(start = 10.dp),
            text = "提醒事项：",
            color = Color(4291035136),
            fontSize = getDisplayService().getFontSize(15F).sp,
            fontWeight = FontWeight.Bold
        )
        // The target is the tip at the clamped index, or null for an empty list, which draws
        // nothing. A new target slides in from below while the old one leaves upward, clipped to
        // the 35 dp box.
        AnimatedContent(
            targetState = displayTipsList.getOrNull(state.currentIndex.coerceIn(0, (displayTipsList.size - 1).coerceAtLeast(0))),
            modifier = Modifier
                .weight(1f)
                .height(35.dp),
            transitionSpec = {
                (slideInVertically(animationSpec = tween(260)) { it } togetherWith slideOutVertically(animationSpec = tween(220)) { -it })
                    .using(sizeTransform = SizeTransform(clip = true))
            },
            label = "BookTipsSwiper"
        ) { current ->
            current?.let {
                // The id and status captured here become navigation arguments. pageStateKey reads
                // System.nanoTime when tapped, so each tap gets a different key.
                val targetBookId = resolveBookId(currentBookId)
                BookTipContent(
                    item = it,
                    fontScaleLevel = fontScaleLevel,
                    onClick = {
                        onNavigate(
                            "pages/book/tips/tips",
                            mapOf(
                                "index" to it.index.toString(),
                                "status" to status,
                                "bookId" to targetBookId,
                                "pageStateKey" to "book_tips_${System.nanoTime()}"
                            )
                        )
                    }
                )
            }
        }
        Icon(
            symbol = "\ueac3",
            iconSize = 11F,
            iconColor = colorResource(R.color.color_8B8B8B),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 10.dp)
        )
    }
}

/**
 * Returns its argument unchanged, so the id that is checked and requested equals currentBookId.
 */
private fun resolveBookId(bookId: Long): Long = bookId

/**
 * Lays out one tip as right-aligned text followed by a 28 dp icon, with the whole row clickable.
 * The label only takes leftover width (fill = false) and ellipsizes to one line, so a long label
 * cannot push out the count or the icon.
 */
@Composable
private fun BookTipContent(
    item: TipItem,
    fontScaleLevel: Int,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .pressEffectClickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("您有", color = colorResource(R.color.color_272727), fontSize = getDisplayService().getFontSize(15F).sp)
            Text(
                modifier = Modifier.padding(start = 2.dp, end = 2.dp),
                text = item.num,
                color = Color(4291035136),
                fontSize = getDisplayService().getFontSize(15F).sp
            )
            Text(
                modifier = Modifier.weight(1f, fill = false),
                text = item.text,
                color = colorResource(R.color.color_272727),
                fontSize = getDisplayService().getFontSize(15F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        TipResourceImage(
            resId = item.icon,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(28.dp)
        )
    }
}

/**
 * Loads a drawable resource through a Coil loader that has an animated-image decoder:
 * ImageDecoderDecoder on API 28 and above, GifDecoder below. The loader is remembered per context
 * and the request per context and resource id, so recomposition does not rebuild them.
 */
@Composable
private fun TipResourceImage(resId: Int, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val imageLoader = remember(context) {
        val loaderBuilder = ImageLoader.Builder(context)
        val builder = ComponentRegistry.Builder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.add(ImageDecoderDecoder.Factory())
        } else {
            builder.add(GifDecoder.Factory())
        }
        loaderBuilder
            .components(builder.build())
            .build()
    }
    val imageRequest = remember(context, resId) {
        ImageRequest.Builder(context)
            .data(resId)
            .size(84)
            .build()
    }
    AsyncImage(
        model = imageRequest,
        contentDescription = null,
        imageLoader = imageLoader,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/**
 * Converts the counts into tips in a fixed order, adding one only when its count is positive and
 * its show flag is set; the alarm tip has no flag. The first argument becomes the "index"
 * navigation argument, so the due and expired variants of a category share it. Example:
 * annualInspection 2 and annualInspectionOut 1 with showAnnualInspection give two tips, both with
 * index 1.
 */
private fun buildTipList(tips: TipsInfo?): List<TipItem> {
    if (tips == null) return emptyList()
    return buildList {
        if (tips.salePeriod > 0 && tips.showSalePeriod) {
            add(TipItem(0, "${tips.salePeriod}辆", "售卖周期快到车辆", R.drawable.sale_period_tip))
        }
        if (tips.annualInspection > 0 && tips.showAnnualInspection) {
            add(TipItem(1, "${tips.annualInspection}辆", "年检快到期车辆", R.drawable.annual_inspection_tip))
        }
        if (tips.annualInspectionOut > 0 && tips.showAnnualInspection) {
            add(TipItem(1, "${tips.annualInspectionOut}辆", "年检过期车辆", R.drawable.annual_inspection_tip))
        }
        if (tips.compulsoryInsurance > 0 && tips.showCompulsoryInsurance) {
            add(TipItem(2, "${tips.compulsoryInsurance}辆", "交强险快到期车辆", R.drawable.compulsory_insurance_tip))
        }
        if (tips.compulsoryInsuranceOut > 0 && tips.showCompulsoryInsurance) {
            add(TipItem(2, "${tips.compulsoryInsuranceOut}辆", "交强险过保车辆", R.drawable.compulsory_insurance_tip))
        }
        if (tips.commercialInsurance > 0 && tips.showCommercialInsurance) {
            add(TipItem(3, "${tips.commercialInsurance}辆", "商业险快到期车辆", R.drawable.commercial_insurance_tip))
        }
        if (tips.commercialInsuranceOut > 0 && tips.showCommercialInsurance) {
            add(TipItem(3, "${tips.commercialInsuranceOut}辆", "商业险过保车辆", R.drawable.commercial_insurance_tip))
        }
        if (tips.procedureMat > 0 && tips.showProcedureMat) {
            add(TipItem(4, "${tips.procedureMat}辆", "手续材料不齐全车辆", R.drawable.procedure_tip))
        }
        if (tips.alarm > 0) {
            add(TipItem(5, "${tips.alarm}辆", "设置提醒车辆", R.drawable.alarm_tip))
        }
    }
}
