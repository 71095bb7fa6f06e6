package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

// Draws a single statistics section: a header row that toggles the section, an
// optional divider and approval mark, and the expandable list of items.
@Composable
private fun MyCollectStatisticSection(
    config: StatisticSectionConfig,
    data: StatisticsSectionData,
    sectionIndex: Int,
    sectionCount: Int,
    expanded: Boolean,
    showSectionApproval: Boolean,
    onToggle: () -> Unit,
    onItemClick: (StatisticsListItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole header is the toggle target, and this function holds no state: the caller must
        // flip expanded in onToggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box layers the header, the divider and the approval mark; with center alignment
            // the 35dp mark is drawn over the middle of the header.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(52.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = config.title,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = data.content,
                            modifier = Modifier.padding(end = 5.dp),
                            color = colorResource(
                                if (config.canHighlight && data.content.itemCount() > 0) {
                                    R.color.color_C40000
                                } else {
                                    R.color.color_A9A9A9
                                }
                            ),
                            fontSize = displayService.getFontSize(14f).sp
                        )
                        val icon = if (expanded) "\uEAB6" else "\uEAB5"
                        Icon(
                            icon,
                            13f,
                            colorResource(R.color.color_A9A9A9)
                        )
                    }
                }
                // The divider is skipped only for the last section (index sectionCount - 1), so no
                // line sits under the final header.
                if (sectionIndex != sectionCount - 1) {
                    // The divider uses the same 0.92 width as the header row, leaving 4% on each
                    // side, so their edges line up.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.92f)
                            .height(0.5.dp)
                            .align(Alignment.BottomCenter)
                            .background(colorResource(R.color.color_DCDCDC))
                    )
                }
                if (showSectionApproval) {
                    Image(
                        painter = painterResource(R.drawable.approval),
                        contentDescription = null,
                        modifier = Modifier.size(35.dp)
                    )
                }
            }
        }
        // Item rows are composed only while expanded; collapsing removes them from the
        // composition.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.End
            ) {
                // An empty list shows only the placeholder text, because the forEach below then
                // draws no rows.
                if (data.list.isEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = config.noText,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(15f).sp
                        )
                    }
                }
                // Each row's click hands back its own item, not an index.
                data.list.forEach { item ->
                    MyCollectListItemRow(
                        config.type,
                        item,
                        { onItemClick(item) }
                    )
                }
            }
        }
    }
}
