/*
 * Draws the optional detail rows and the profit badge of a large sold-bill card from a Bill. Each
 * row returns early when its text is blank, so an empty field adds no height to the card. The
 * badge extends BoxScope and must be called inside a Box, where it is pinned to the top-end
 * corner. The hex parser turns color strings into Compose colors, and the private helpers read a
 * Boolean state or write a bitmap into a mutable state.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

@Composable
internal fun SoldBigKaipiaoRow(bill: Bill) {
    // Returning before Row is emitted means the 20dp row is never laid out.
    if (bill.kaipiao.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.fp_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp),
        )
        // The weight gives the text whatever width is left after the 14dp icon and its 5dp gap.
        SoldFastText(bill.kaipiao, 12f, colorResource(R.color.color_8B8B8B), Modifier.weight(1f))
    }
}

@Composable
internal fun SoldBigOverviewRow(bill: Bill) {
    if (bill.overview.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SoldFastText(bill.overview, 12f, colorResource(R.color.color_8B8B8B), Modifier.weight(1f))
    }
}

// Badge shown only for bills whose profit has not been split yet.
@Composable
internal fun BoxScope.SoldBigProfitStatus(bill: Bill, memberRole: String) {
    // Only an exact match passes, so any other value, including an empty string, shows no badge.
    if (bill.profit != "利润未分") return
    val isManager = isSoldBigManagerRole(bill, memberRole)
    // Managers get profit_status6 when showProfit is false and profit_status4 otherwise, while
    // non-managers always get profit_status3.
    val resId = when {
        !bill.profitSetting.showProfit && isManager -> R.drawable.profit_status6
        isManager -> R.drawable.profit_status4
        else -> R.drawable.profit_status3
    }
    SoldAnyImage(
        resId,
        null,
        Modifier
            .align(Alignment.TopEnd)
            .offset(x = (-10).dp, y = 36.dp)
            .size(width = 16.dp, height = 47.dp),
    )
}

// Parses "RRGGBB" or "AARRGGBB" (optional leading '#'); anything else yields Color.Unspecified.
internal fun colorFromHexSoldBig(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    // Empty or non-hex input fails to parse and returns Unspecified before the length is checked.
    val raw = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // Six digits get full alpha ORed in, so "FF8800" becomes 0xFFFF8800.
        6 -> Color(0xFF000000L or raw)
        // Eight digits are used as ARGB unchanged, so "80FF0000" keeps alpha 0x80.
        8 -> Color(raw)
        else -> Color.Unspecified
    }
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun setBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    // This helper and the two below it perform the same assignment, and that write recomposes
    // whatever reads the state.
    state.value = value
}

private fun setResourceBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    state.value = value
}

private fun setThumbnailBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    state.value = value
}
