package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

// Two composable overlay pieces of the live streaming screen: a bottom container
// that hosts slotted content above a divider, and a validity row that shows a
// line of text centred in a tinted strip.
@Composable
private fun LiveBottomOverlayContainer(
    cardBackground: Color,
    dividerColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background is applied before navigationBarsPadding, so the card colour also fills the area
    // behind the navigation bar while the content stays above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
            .navigationBarsPadding(),
    ) {
        content()
        // The divider comes after the slotted content, so it sits at the bottom, above the
        // navigation bar padding.
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}

@Composable
private fun LiveValidityRow(
    text: String,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(cardBackground),
    ) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        // The Box takes the height left below the divider, so the text is centred in that space.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A single line with ellipsis keeps long text inside the fixed 40dp strip instead of
            // clipping a second line.
            Text(
                text = text,
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
