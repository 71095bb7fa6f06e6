/*
 * Renders one entry of a HecheEntry list as a white card with rounded corners that runs onTap when
 * clicked. Item only forwards its arguments to HecheListItem. HecheListItem builds a header row
 * with a numbered label, an optional portrait, the person's name and an optional status tag. Below
 * the header it stacks label/value lines from HecheValueLine and an optional remarks line, each
 * starting with an empty 85dp spacer so that its text lines up under the name column. Every font
 * size and line height is passed through displayService.getFontSize.
 */
package cn.valrorio.book.pages.book.car.heche.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.formatAmount
import cn.valrorio.common.services.displayService

import coil.compose.AsyncImage

import java.util.Locale

/**
 * Every Text in this file uses this style. Turning off font padding keeps each text box tight, so
 * a lineHeight equal to the fontSize adds no extra vertical space.
 */
private val HecheItemCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * It has the same defaults as HecheListItem, so a call with no arguments renders an empty entry
 * whose label number is -1 + 1 = 0.
 */
@Composable
fun Item(
    heche: HecheEntry = HecheEntry(),
    index: Int = -1,
    onTap: () -> Unit = {}
) {
    HecheListItem(heche = heche, index = index, onTap = onTap)
}

@Composable
fun HecheListItem(
    heche: HecheEntry = HecheEntry(),
    index: Int = -1,
    onTap: () -> Unit = {}
) {
    // The sum is recomputed only when reback or items3 changes. When reback is false the result is
    // an empty string, and it is never shown because the refund line is gated on the same flag.
    val withdrawalMoney = remember(heche.reback, heche.items3) {
        if (!heche.reback) {
            ""
        } else {
            // Each money.value that fails to parse counts as 0.0. For example, "3.3", "x" and
            // "1.456" sum to 4.756, which rounds to 4.76 before it is passed to formatAmount.
            heche.items3.sumOf { it.money.value.toDoubleOrNull() ?: 0.0 }.roundToTwo()
                .let(::formatAmount)
        }
    }

    // The modifier order matters: clickable comes before padding, so the 10dp top and bottom
    // padding are part of the tap area. The background is drawn under both.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(6.dp))
            .clickable(onClick = onTap)
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This fixed 85dp label column must match the empty 85dp spacers in HecheValueLine and
            // the remarks row. If it changes, those spacers must change too, or the value lines
            // will no longer align with the name.
            Row(
                modifier = Modifier.width(85.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // index is zero-based, so index 0 shows the number 1.
                Text(
                    text = "合车人${index + 1}",
                    modifier = Modifier.padding(start = 15.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(15f).sp,
                    style = HecheItemCompactTextStyle
                )
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (heche.hechePerson.portrait.isNotBlank()) {
                    HechePortrait(
                        portrait = heche.hechePerson.portrait,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
                // Giving the name weight(1f) inside this row lets it take only the space left
                // between the portrait and the tag. A long name is cut to one line with an
                // ellipsis instead of pushing the tag out of the row.
                Text(
                    text = heche.hechePerson.name,
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = HecheItemCompactTextStyle
                )
                // Any payStatus other than this exact string shows the tag, and a blank status
                // counts as another value too.
                if (heche.payStatus != "已付清") {
                    HecheStatusTag(
                        status = heche.payStatus,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                }
            }
        }

        // The displayed text comes from allMoney.name, and a blank name falls back to "0".
        HecheValueLine(
            label = "TA投入的金额：",
            value = "${heche.allMoney.name.ifBlank { "0" }}元"
        )
        // The raw value decides whether the line is shown and which color it gets, but the text
        // comes from name. For example, "-5" gives color_279F45, while "12" or an unparseable
        // value gives color_C40000.
        if (heche.allProfit.value.isNotBlank()) {
            HecheValueLine(
                label = "TA的利润：",
                value = "${heche.allProfit.name.ifBlank { "0" }}元",
                valueColorRes = if ((heche.allProfit.value.toDoubleOrNull() ?: 0.0) < 0.0) {
                    R.color.color_279F45
                } else {
                    R.color.color_C40000
                }
            )
        }
        if (heche.reback) {
            HecheValueLine(label = "退还TA的资金：", value = "${withdrawalMoney}元")
        }
        if (heche.remarks.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This empty fixed-width Row acts only as an indent under the 85dp label column.
                Row(modifier = Modifier.width(85.dp)) {}
                // This line uses a lineHeight of 18 with a font size of 14, unlike the other
                // lines, and is cut to one line.
                Text(
                    text = "备注：${heche.remarks}",
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 15.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(18f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = HecheItemCompactTextStyle
                )
            }
        }
    }
}

/**
 * The Box draws its children in order, so the 28dp portrait_bg image sits behind the 25dp
 * circle-cropped remote image. That leaves a 1.5dp ring of the background visible on each side.
 */
@Composable
private fun HechePortrait(
    portrait: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.size(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp)
        )
        AsyncImage(
            model = portrait,
            contentDescription = null,
            modifier = Modifier
                .size(25.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * The 1dp border and the text share the color_C40000 color. A 15dp corner radius with 3dp vertical
 * padding gives a pill shape around the 10sp text.
 */
@Composable
private fun HecheStatusTag(
    status: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = status,
        modifier = modifier
            .border(1.dp, colorResource(R.color.color_C40000), RoundedCornerShape(15.dp))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(10f).sp,
        lineHeight = displayService.getFontSize(10f).sp,
        textAlign = TextAlign.Center,
        style = HecheItemCompactTextStyle
    )
}

/**
 * valueColorRes is a color resource id, not a color value, and is resolved through colorResource.
 * Only the value text uses it; the label always uses color_333333.
 */
@Composable
private fun HecheValueLine(
    label: String,
    value: String,
    valueColorRes: Int = R.color.color_000000
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.width(85.dp)) {}
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(14f).sp,
                style = HecheItemCompactTextStyle
            )
            Text(
                text = value,
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(valueColorRes),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(15f).sp,
                style = HecheItemCompactTextStyle
            )
        }
    }
}

private fun Double.roundToTwo(): Double {
    return String.format(Locale.US, "%.2f", this).toDoubleOrNull() ?: 0.0
}
