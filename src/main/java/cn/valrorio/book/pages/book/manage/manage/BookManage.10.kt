package cn.valrorio.book.pages.book.manage.manage

import android.os.Build.VERSION.SDK_INT
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SettingRow(
    title: String,
    trailingText: String = "",
    trailingColor: Color? = null,
    trailingFontSize: Float = 12f,
    trailingFontWeight: FontWeight = FontWeight.Normal,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
    itemTextColor: Color,
    subTextColor: Color
) {
    // Keyed on title, so a row that gets a new title also gets a fresh interaction source and
    // pressed state.
    val interaction = remember(title) { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // The ripple is turned off (indication = null), so the only press feedback is this background
    // swapping to color_pressed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row measures unweighted children first, so the trailing group (text capped at 225dp)
        // gets its width before this title takes the rest and ellipsizes.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = itemTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Blank or whitespace-only text drops the label and its 10dp gap, leaving only the
            // arrow.
            if (trailingText.isNotBlank()) {
                Text(
                    text = trailingText,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .widthIn(max = 225.dp),
                    color = trailingColor ?: subTextColor,
                    fontSize = getDisplayService().getFontSize(trailingFontSize).sp,
                    fontWeight = trailingFontWeight,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            ArrowRight(subTextColor)
        }
    }
}

@Composable
private fun ArrowRight(arrowColor: Color) {
    // Both branches tint with SrcIn, since ColorFilter.tint defaults to BlendMode.SrcIn. The arrow
    // keeps its shape and takes arrowColor on every API level.
    val colorFilter = if (SDK_INT >= 29) {
        BlendModeColorFilter(arrowColor, BlendMode.SrcIn)
    } else {
        @Suppress("DEPRECATION")
        ColorFilter.tint(arrowColor)
    }
    Image(
        painter = painterResource(R.drawable.ic_arrow_right),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        contentScale = ContentScale.Fit,
        colorFilter = colorFilter
    )
}

/**
 * These `when` expressions have no else, so a new ReadThemeStyle must be mapped here. Light and
 * EyeCare share every colour.
 */
private fun ReadThemeStyle.bookBackgroundColorRes(): Int = when (this) {
    ReadThemeStyle.Sepia -> R.color.color_EADDC7
    ReadThemeStyle.UltraLow -> R.color.color_1A1A1A
    ReadThemeStyle.Night -> R.color.background_night
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_FFFFFF
}
private fun ReadThemeStyle.bookPrimaryTextColorRes(): Int = when (this) {
    ReadThemeStyle.UltraLow -> R.color.color_66FFFFFF
    ReadThemeStyle.Sepia -> R.color.color_554C3D
    ReadThemeStyle.Night -> R.color.color_d1f10
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_222222
}
private fun ReadThemeStyle.bookSecondaryTextColorRes(): Int = when (this) {
    ReadThemeStyle.UltraLow -> R.color.color_33FFFFFF
    ReadThemeStyle.Sepia -> R.color.color_A39481
    ReadThemeStyle.Night -> R.color.color_626F6F
    ReadThemeStyle.Light, ReadThemeStyle.EyeCare -> R.color.color_707175
}
