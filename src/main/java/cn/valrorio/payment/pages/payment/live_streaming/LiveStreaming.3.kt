package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable

// Top tab bar of the live streaming page: a status-bar-aware column holding the
// tab row with its two selectable tab items, a back control, and a bottom divider.
@Composable
private fun LiveTopTabs(
    activePage: Int,
    navBackground: Color,
    primaryTextColor: Color,
    navTextColor: Color,
    dividerColor: Color,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
) {
    // The background comes before statusBarsPadding so the nav color also fills the area behind
    // the status bar, not just the 50dp bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(navBackground)
            .statusBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(navBackground),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.height(50.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The indices passed to onTabClick match the activePage checks. An activePage
                // other than 0 or 1 leaves both tabs unselected.
                LiveTabItem("抖音微店", activePage == 0, primaryTextColor) { onTabClick(0) }
                LiveTabItem("快手微店", activePage == 1, primaryTextColor) { onTabClick(1) }
            }
            // Overlaid on the tab row within the same Box and pinned to the start edge, so the
            // tabs stay centered on the full width whatever this control occupies.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(44.dp)
                    .height(44.dp)
                    .pressEffectClickable(PressPosition.Left, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon("\ueab4", 20.dp, navTextColor, FontWeight.Bold)
            }
        }
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}
