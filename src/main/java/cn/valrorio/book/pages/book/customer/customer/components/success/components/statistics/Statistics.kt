/*
 * Renders a tappable after-sales statistics card: three money amounts (profit, cost, sale)
 * formatted from the data object, plus the alarm and total counts passed in as integers.
 * Statistics only forwards to CustomerSuccessStatisticsCard. While on screen, the card listens on
 * EventUtil for "customerSold-loading" and turns each payload into a show/hide flag through the
 * readShowValue helpers. The flag sets a spinner overlay, and a version counter restarts a
 * 3-second auto-hide on every event. TopRow, BottomRow, StatColumn and StatText lay the figures
 * out as value-over-label pairs in two rows of equal height.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.FormatUtil

import coil.compose.AsyncImage

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Public entry point; every argument goes to CustomerSuccessStatisticsCard unchanged, with the
 * same defaults.
 */
@Composable
fun Statistics(
    data: CustomerSuccessStatisticsData = CustomerSuccessStatisticsData(),
    total: Int = 0,
    alarm: Int = 0,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    onClick: () -> Unit = {},
) {
    CustomerSuccessStatisticsCard(
        data = data,
        total = total,
        alarm = alarm,
        modifier = modifier,
        onTap = onTap,
        onClick = onClick,
    )
}

@Composable
fun CustomerSuccessStatisticsCard(
    data: CustomerSuccessStatisticsData = CustomerSuccessStatisticsData(),
    total: Int = 0,
    alarm: Int = 0,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    onClick: () -> Unit = {},
) {
    // Set only from the event handler and cleared by the auto-hide timer; it is never derived from
    // the parameters.
    var loading by remember { mutableStateOf(false) }
    // Incremented on every event, even when loading does not change, so the timer effect below
    // restarts each time.
    var loadingVersion by remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the clickable lambda call the newest callbacks after recomposition
    // without rebuilding the modifier.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnClick by rememberUpdatedState(onClick)
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it subscribes once per time the card enters composition. onDispose removes
    // the subscription so the handler stops writing state for a card that is gone.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on("customerSold-loading") { payload ->
            val show = readShowValue(payload)
            // The scope belongs to this composition, so the writes run in its context and are
            // cancelled once the card leaves composition.
            scope.launch {
                loading = show
                loadingVersion += 1
            }
        }
        onDispose {
            EventUtil.off(subscriptionId)
        }
    }

    // Hide the loading mask automatically after 3 seconds.
    LaunchedEffect(loadingVersion) {
        // The version > 0 check skips the first run at version 0. A hide event also bumps the
        // version, which cancels any pending delay. For example, show at 0 s and show again at 2 s
        // means the first timer is cancelled and the mask clears at 5 s.
        if (loading && loadingVersion > 0) {
            delay(3000)
            loading = false
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(104.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // One tap fires both callbacks, onTap first and then onClick.
                    currentOnTap()
                    currentOnClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            // FillBounds stretches the background drawable to the full 104dp box whatever its
            // aspect ratio.
            AsyncImage(
                model = R.drawable.customer_data,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 17.dp, end = 18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TopRow(
                    profit = profitText(data),
                    alarm = alarm.toString(),
                )
                BottomRow(
                    cost = costText(data),
                    sale = saleText(data),
                    total = total.toString(),
                )
            }

            // Declared last so it draws above the figures. matchParentSize gives it the Box's size
            // without changing how the Box is measured.
            if (loading) {
                LoadingMask(
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
    }
}

@Composable
private fun TopRow(
    profit: String,
    alarm: String,
) {
    // Two rows of 47.5dp each give 95dp, which fits inside the 104dp box and is centred vertically
    // by the Column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(47.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatColumn(
            value = profit,
            label = "售后总结余(元)",
            horizontalAlignment = Alignment.Start,
            textAlign = TextAlign.Start,
        )
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            StatColumn(
                value = alarm,
                label = "今日售后提醒",
                horizontalAlignment = Alignment.End,
                textAlign = TextAlign.End,
            )
            // The visible arrow marks the card as tappable. The same icon in BottomRow keeps the
            // right-hand columns the same width.
            ArrowIcon(alpha = 1f)
        }
    }
}

@Composable
private fun BottomRow(
    cost: String,
    sale: String,
    total: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(47.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatColumn(
            value = cost,
            label = "售后总成本(元)",
            horizontalAlignment = Alignment.Start,
            textAlign = TextAlign.Start,
            modifier = Modifier.widthIn(min = 88.dp),
        )
        StatColumn(
            value = sale,
            label = "售后总收入(元)",
            horizontalAlignment = Alignment.Start,
            textAlign = TextAlign.Start,
            modifier = Modifier.widthIn(min = 88.dp),
        )
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            StatColumn(
                value = total,
                label = "售后客户总计",
                horizontalAlignment = Alignment.End,
                textAlign = TextAlign.End,
            )
            // Fully transparent but still laid out, so the total column ends at the same x
            // position as the alarm column above it.
            ArrowIcon(alpha = 0f)
        }
    }
}

@Composable
private fun StatColumn(
    value: String,
    label: String,
    horizontalAlignment: Alignment.Horizontal,
    textAlign: TextAlign,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontalAlignment,
    ) {
        StatText(
            text = value,
            fontSize = 14f,
            bold = true,
            textAlign = textAlign,
        )
        StatText(
            text = label,
            fontSize = 10f,
            textAlign = textAlign,
        )
    }
}

@Composable
private fun StatText(
    text: String,
    fontSize: Float,
    bold: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
) {
    Text(
        text = text,
        color = colorResource(R.color.color_save_text),
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = if (bold) FontWeight.Bold else null,
        textAlign = textAlign,
        lineHeight = (displayService.getFontSize(fontSize) * 1.15f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun ArrowIcon(alpha: Float = 1f) {
    AsyncImage(
        model = R.drawable.arrow5,
        contentDescription = null,
        modifier = Modifier
            .padding(start = 10.dp, top = 3.dp)
            .size(12.dp)
            .alpha(alpha),
    )
}

@Composable
private fun LoadingMask(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            color = colorResource(R.color.color_save_text),
            strokeWidth = 3.dp,
        )
    }
}

/**
 * All three amount helpers call the same formatter with 2 as the second argument and differ only
 * in which field they read.
 */
private fun costText(data: CustomerSuccessStatisticsData): String {
    return FormatUtil.formatStatAmount(data.cost, 2)
}

private fun saleText(data: CustomerSuccessStatisticsData): String {
    return FormatUtil.formatStatAmount(data.sale, 2)
}

private fun profitText(data: CustomerSuccessStatisticsData): String {
    return FormatUtil.formatStatAmount(data.profit, 2)
}

/**
 * Accepts a map, a JSONObject, or a bare Boolean, Number or String. Null and any other type count
 * as hide. Numbers are true when non-zero, so 0.5 shows the mask and 0 hides it.
 */
private fun readShowValue(payload: Any?): Boolean {
    return when (payload) {
        is Map<*, *> -> payload.readShowValue()
        is JSONObject -> payload.readShowValue()
        is Boolean -> payload
        is Number -> payload.toDouble() != 0.0
        is String -> payload.toBooleanValue()
        else -> false
    }
}

private fun Map<*, *>.readShowValue(): Boolean {
    // Lookup order is "show", then "value", then the first map value. A key whose value is null
    // falls through to the next choice. An empty map returns false.
    val source = this["show"] ?: this["value"] ?: this.values.firstOrNull() ?: return false
    return when (source) {
        is Boolean -> source
        is Number -> source.toDouble() != 0.0
        is String -> source.toBooleanValue()
        else -> false
    }
}

private fun JSONObject.readShowValue(): Boolean {
    // has() is true even when the stored value is JSONObject.NULL. opt then returns that sentinel,
    // which matches none of the branches below and yields false instead of falling through to
    // "value". Without either key, whichever key the iterator yields first is used.
    val source = when {
        this.has("show") -> this.opt("show")
        this.has("value") -> this.opt("value")
        this.keys().hasNext() -> this.opt(this.keys().next())
        else -> return false
    }
    return when (source) {
        is Boolean -> source
        is Number -> source.toDouble() != 0.0
        is String -> source.toBooleanValue()
        else -> false
    }
}

private fun String.toBooleanValue(): Boolean {
    // Trims and lowercases first, so " TRUE " and "On" count as true. Any other text, such as "no"
    // or "2", counts as false.
    return setOf("1", "true", "yes", "on").contains(this.trim().lowercase())
}
