package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Bottom button bar: a card with a thin divider above a fixed-height row of content.
@Composable
private fun LiveBottomButtonRow(
    cardBackground: Color,
    dividerColor: Color,
    content: @Composable RowScope.() -> Unit
) {
    // The background is on the outer column so the divider and the row share one card colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
        // Height comes before padding, so the 6dp top and bottom padding sit inside the 54dp,
        // leaving content 42dp; with the divider the bar is 54.5dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The row has no horizontal padding, so content starts at the left edge.
            content()
        }
    }
}
