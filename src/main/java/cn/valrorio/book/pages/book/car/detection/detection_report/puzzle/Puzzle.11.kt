package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** 底部 Tab 栏背景灰 #454545 */
private val tabBarGray = Color(0xFF454545)
/** 选中 Tab 红 #FF0000 */
private val selectedRed = Color(0xFFFF0000)

/**
 * 拼图 Tab 列表
 */
val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(url = "https://download.app.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(url = "https://download.app.example/poster/puzzle/detection-02.png")
)

/** 底部拼图 Tab 栏：每项 64×90，选中时背景和边框为红色 */
@Composable
private fun DetectionPuzzleTabBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    val scrollState = rememberScrollState()
    // navigationBarsPadding comes after background, so the gray extends under the navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = tabBarGray)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 100dp height minus 5dp top padding leaves 95dp for the vertically centered 90dp
        // tiles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .horizontalScroll(scrollState)
                .padding(start = 13.dp, end = 13.dp, top = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A selectedIndex outside puzzleTabs' indices highlights no tab.
            puzzleTabs.forEachIndexed { index, item ->
                val isSelected = selectedIndex == index
                // Keyed on onSelect and index so the click lambda stays the same object across
                // recompositions and is rebuilt only when either changes.
                val onTabClick = remember(onSelect, index) { { onSelect(index) } }
                // The end padding comes before background and border, so the 13dp gap stays
                // outside the tile. The colored tile is 51×90 (64 − 13), and the 57dp image is
                // limited to that 51dp width.
                Column(
                    modifier = Modifier
                        .width(64.dp)
                        .height(90.dp)
                        .padding(end = 13.dp)
                        .background(
                            color = if (isSelected) selectedRed else Color(0xFF333333),
                            shape = RoundedCornerShape(3.dp)
                        )
                        .border(4.dp, if (isSelected) selectedRed else Color(0xFF333333), RoundedCornerShape(3.dp))
                        .clickable(onClick = onTabClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 4dp border is drawn over the image's edges, so the image shows through
                    // only inside it.
                    AsyncImage(
                        model = item.url,
                        contentDescription = null,
                        modifier = Modifier
                            .width(57.dp)
                            .height(84.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
