package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R

@Composable
private fun SectionGroup(
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}

@Composable
private fun SectionDivider(height: Int = 5) {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun DividerLine(color: Color) {
    // The 15.dp start inset leaves a gap at the left edge, and the line reaches the right edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 15.dp),
        thickness = 0.5.dp,
        color = color
    )
}

/** 顶部 TabRow */
@Composable
fun TabRowWithScrollableTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    // Remembered so the row keeps its horizontal scroll position across recompositions.
    val scrollState = rememberScrollState()
    val selectedBgColor = colorResource(R.color.color_FF7700)
    val defaultBgColor = Color.Transparent
    val selectedTextColor = Color.White
    val defaultTextColor = colorResource(R.color.color_333333)

    // The built-in indicator and divider are replaced with empty lambdas, so the rounded
    // background on each tab is the only sign of which tab is selected.
    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .background(Color.White),
        edgePadding = 24.dp,
        containerColor = Color.Transparent,
        indicator = {},
        divider = {},
    ) {
        tabs.forEachIndexed { index, title ->
            val isSelected = selectedIndex == index
            // Clicking only reports the index. The highlight moves only when the caller passes it
            // back as selectedIndex. An index outside the list highlights no tab.
            Tab(
                selected = isSelected,
                onClick = { onTabSelected(index) },
                text = {
                    Box(
                        modifier = Modifier
                            .clip(shape = RoundedCornerShape(16.dp))
                            .background(if (isSelected) selectedBgColor else defaultBgColor)
                            .padding(
                                horizontal = 14.dp, vertical = 4.dp
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected tabs get white text on the orange pill, and others get dark
                        // text on a transparent background.
                        Text(
                            text = title,
                            style = TextStyle(
                                fontSize = 8.sp,
                                color = if (isSelected) selectedTextColor else defaultTextColor
                            )
                        )
                    }
                },
                modifier = Modifier
                    .height(45.dp)
            )
        }
    }
}
