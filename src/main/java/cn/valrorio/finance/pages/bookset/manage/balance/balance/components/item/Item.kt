/*
 * Renders one balance row as a tappable card: a header with the row's num and name plus a trailing
 * icon, then three labelled rows of debit and credit amounts built from the sjie/sdai, cjie/cdai
 * and ejie/edai pairs. Input arrives either as a BalanceRow or as a loosely typed params map. The
 * map overload takes the fields from a nested "item" value (a map, JSONObject or JSON string) or
 * else from the map itself, converts them to a BalanceRow and delegates. Every string field is
 * trimmed before display, and a row whose id is zero or below draws nothing.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

import org.json.JSONObject

@Composable
fun BalanceItemCard(item: BalanceRow, modifier: Modifier = Modifier, onItemTap: (BalanceRow) -> Unit = {}) {
    // The trimmed copy is used both for display and as the argument to onItemTap, so callers
    // receive trimmed values.
    val current = item.normalized()
    // Returning here emits no layout at all; a row parsed from a map with a missing or non-numeric
    // id gets 0 and is hidden this way.
    if (current.id <= 0) return

    // The white background in this modifier sits under the one PressableBox adds later in the
    // chain, so the pressed colour still paints over it while held.
    PressableBox(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        pressedBackground = colorResource(id = R.color.color_pressed),
        onClick = { onItemTap(current) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Thin strip at the top of each card, separating it from the card above when cards are
            // stacked.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )

            BalanceHeader(row = current)

            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(id = R.color.color_DCDCDC)
            )

            BalanceAmountRow("期初", current.sjie, current.sdai, 5.dp)
            BalanceAmountRow("本期", current.cjie, current.cdai, 5.dp)
            // The last amount row gets 8dp of bottom padding instead of 5dp, leaving extra space
            // at the bottom of the card.
            BalanceAmountRow("期末", current.ejie, current.edai, 8.dp)
        }
    }
}

@Composable
private fun BalanceHeader(row: BalanceRow) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets this inner row take all width the icon leaves, keeping the icon at the
        // far end; inside it the name takes what num leaves and ellipsizes.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = row.num,
                modifier = Modifier.padding(end = 5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                maxLines = 1
            )
            Text(
                text = row.name,
                modifier = Modifier.weight(1f),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Icon("\ueac3", 14f, colorResource(id = R.color.color_000000))
    }
}

@Composable
private fun BalanceAmountRow(label: String, debit: String, credit: String, bottomPadding: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // The label and both cells each have weight 1f, so the row splits into equal thirds.
        AmountCell("借", debit, colorResource(id = R.color.color_AE0000), Modifier.weight(1f))
        AmountCell("贷", credit, colorResource(id = R.color.color_279F45), Modifier.weight(1f))
    }
}

@Composable
private fun AmountCell(tag: String, amount: String, tagBackground: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The round tag is drawn only for a displayable amount; the amount text below is always
        // drawn, so "0.00" appears plain with no tag.
        if (amount.isDisplayAmount()) {
            Text(
                text = tag,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(15.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(tagBackground),
                color = colorResource(id = R.color.color_save_text),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        Text(
            text = amount,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color = Color.Transparent,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // remember keeps one source across recompositions, so the collected pressed state refers to
    // the same clickable.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A null pressedBackground falls back to the shared pressed colour resource.
    val pressedColor = pressedBackground ?: colorResource(id = R.color.color_pressed)
    // With indication null no ripple is shown, so the background swap is the only press feedback.
    Box(
        modifier = modifier
            .background(if (isPressed) pressedColor else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        content = content
    )
}

/**
 * copy keeps id and any other fields unchanged; only the listed strings are trimmed.
 */
private fun BalanceRow.normalized(): BalanceRow = copy(
    num = num.trim(),
    name = name.trim(),
    sjie = sjie.trim(),
    sdai = sdai.trim(),
    cjie = cjie.trim(),
    cdai = cdai.trim(),
    ejie = ejie.trim(),
    edai = edai.trim()
)

private fun String.isDisplayAmount(): Boolean {
    val value = trim()
    // Only the exact strings "0" and "0.00" count as zero; "0.0" or "-0.00" still count as
    // displayable.
    return value.isNotEmpty() && value != "0" && value != "0.00"
}

// The row fields come either nested under "item" or directly in the params map.
@Composable
fun BalanceItemCard(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // asMap returns null when "item" is absent or an invalid JSON string, and the next line then
    // reads fields from params directly.
    val itemMap = asMap(params["item"])
    val row = itemMap?.toBalanceRow() ?: params.toBalanceRow()
    // A tap invokes onBack and ignores the tapped row.
    BalanceItemCard(item = row, onItemTap = { onBack() })
}

private fun Map<String, Any?>.toBalanceRow(): BalanceRow = BalanceRow(
    id = asLong(this["id"]),
    num = asString(this["num"]),
    name = asString(this["name"]),
    sjie = asString(this["sjie"]),
    sdai = asString(this["sdai"]),
    cjie = asString(this["cjie"]),
    cdai = asString(this["cdai"]),
    ejie = asString(this["ejie"]),
    edai = asString(this["edai"])
)

/**
 * Map keys are converted with toString, so a null key becomes the string "null"; a string that
 * fails JSONObject parsing yields null through runCatching.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Nested objects are converted recursively, while other values such as arrays are kept as returned
 * by opt.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = opt(key)) {
        // The JSON null sentinel becomes Kotlin null, which asString turns into an empty string.
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        else -> value
    }
}

/**
 * Numbers use their own toString, so a Double 100.0 yields "100.0" and an Int 100 yields "100";
 * maps, lists and other types yield an empty string.
 */
private fun asString(value: Any?): String = when (value) {
    null -> ""
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> ""
}

/**
 * A Number is truncated, so 3.9 gives 3, but the string "3.9" fails toLongOrNull and gives the
 * default 0, which hides the card.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}
