/*
 * Draws one tab header as a fixed 43dp column: the tab name on one line, sized through the display
 * service from 15, above a 32.5dp by 4dp rounded bar. Selection changes only colours (color_000000
 * versus color_606060 text, color_C40000 versus a transparent bar), so selected and unselected
 * tabs keep the same size and position.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

private class SettingTabContent(
    private val selected: Boolean,
    private val tab: SettingTabItem
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // Top arrangement stacks the 31.5dp row and the 4dp bar from the top, leaving 43 − 31.5 −
        // 4 = 7.5dp free below; the end padding adds a 2.5dp gap after each tab.
        Column(
            modifier = Modifier
                .height(height = 43f.dp)
                .padding(end = 2.5f.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With 6.5dp top padding the text gets 31.5 − 6.5 = 25dp, centred vertically, with
            // 7.5dp on each side.
            Row(
                modifier = Modifier
                    .height(height = 31.5f.dp)
                    .padding(
                        start = 7.5f.dp,
                        top = 6.5f.dp,
                        end = 7.5f.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val tab = tab
                val selected = selected
                // A long name stays on a single line inside the fixed-height row.
                Text(
                    text = tab.name,
                    color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    maxLines = 1
                )
            }
            // Underline indicator, only coloured for the selected tab.
            Box(
                modifier = Modifier
                    .width(width = 32.5f.dp)
                    .height(height = 4f.dp)
                    .clip(RoundedCornerShape(999f.dp))
                    .background(if (selected) colorResource(id = R.color.color_C40000) else Color.Transparent)
            )
        }
    }
}
