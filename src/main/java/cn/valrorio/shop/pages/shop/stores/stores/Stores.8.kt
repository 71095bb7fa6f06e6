package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.shop.R

// Top bar over the store preview: its background and title fade in with navAlpha,
// and the back button switches to the light icon while the bar is still transparent.
@Composable
private fun StorePreviewOverlayNav(
    title: String,
    navAlpha: Float,
    statusBarHeight: Dp,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With navAlpha 0 the bar is invisible, and with 1 it is opaque white. At 0.5 it is
    // half-transparent white.
    val backgroundColor = colorResource(R.color.color_FFFFFF).copy(alpha = navAlpha)
    // Alpha at or below 0.01 counts as fully transparent, so the light icon and white text are
    // used over the preview image even in light theme. Dark theme keeps them light at any alpha.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme() || navAlpha <= 0.01f
    val textColor = if (isDark) Color.White else Color.Black
    val iconRes = if (isDark) R.drawable.return2 else R.drawable.return_icon
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(statusBarHeight + 44.dp)
                .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top padding pushes the content below the status bar. The Box height adds 44dp of bar
        // under it.
        Row(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(top = statusBarHeight)
                    .fillMaxWidth(0.92f)
                    .height(32.dp)
                    .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title alpha follows navAlpha alone and ignores isDark, so the title is invisible
            // while the bar is transparent.
            AutoSizeStoreName(
                text = title,
                color = colorResource(R.color.color_000000).copy(alpha = navAlpha),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Pinned to the end of the bar, on top of the title row. The press effect extends 15dp to
        // its left.
        Row(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = statusBarHeight + 5.dp)
                    .height(30.dp)
                    .pressEffectClickable(
                        position = PressPosition.Right,
                        pressSides = setOf(PressSide.Left),
                        contentPadding = 15.dp,
                        onClick = onBack,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = androidx.compose.ui.res.painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            // The size passes through the display service's getFontSize rather than a fixed 16sp.
            Text(
                text = "返回",
                modifier = Modifier.padding(start = 5.dp),
                color = textColor,
                fontSize = cn.valrorio.common.services.getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
