/*
 * Builds a demo screen with a fixed nav bar above a scrolling column of three cards. Each card
 * shows Skeleton placeholders in a different layout: two bars, three avatar-and-text rows, and a
 * row of three equal tiles. SkeletonDemoPage resolves the colors once and passes the card
 * background and border colors to SkeletonDemoCard, which wraps every section in the same framed
 * container. SkeletonListItem supplies the repeated list row, and onBack is only forwarded to
 * NavBar.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Skeleton
import cn.valrorio.common.services.displayService

@Composable
fun SkeletonDemoPage(onBack: () -> Unit) {
    // The colors are resolved once here, so all three cards and their titles share the same
    // values.
    val pageBg = colorResource(id = R.color.color_F0F0F0)
    val cardBg = colorResource(id = R.color.color_FFFFFF)
    val cardBorder = colorResource(id = R.color.color_DCDCDC)
    val textColor = colorResource(id = R.color.color_333333)

    Column(
        modifier = Modifier.fillMaxSize().background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "骨架屏", onBackClick = onBack)
        // Only this inner column scrolls, so NavBar stays pinned above it, and fillMaxSize here
        // fills the height left below NavBar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SkeletonDemoCard(backgroundColor = cardBg, borderColor = cardBorder) {
                Text(
                    text = "基础占位",
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // The first bar spans the card's inner width and the second is a fixed 180dp,
                // giving a full line followed by a shorter one.
                Skeleton(modifier = Modifier.fillMaxWidth(), height = 16.dp, radius = 4.dp)
                Spacer(modifier = Modifier.height(10.dp))
                Skeleton(width = 180.dp, height = 16.dp, radius = 4.dp)
            }

            SkeletonDemoCard(backgroundColor = cardBg, borderColor = cardBorder) {
                Text(
                    text = "卡片列表",
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Spacers go only between rows: index 0 and 1 are each followed by a 16dp gap and
                // index 2 is not, so three rows get two gaps.
                repeat(3) { index ->
                    SkeletonListItem()
                    if (index < 2) {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            SkeletonDemoCard(backgroundColor = cardBg, borderColor = cardBorder) {
                Text(
                    text = "图片宫格",
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tile's weight(1f) splits the width left after the two 10dp gaps
                    // equally; for example, a 300dp inner width leaves 280dp, or about 93.3dp per
                    // tile.
                    repeat(3) {
                        Skeleton(
                            modifier = Modifier.weight(1f).height(88.dp),
                            durationMillis = 1200,
                            radius = 8.dp
                        )
                    }
                }
            }

            // This adds 200dp of empty space below the last card, so the scrollable content runs
            // on past it.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

@Composable
private fun SkeletonListItem() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 26dp radius is half of the 52dp side, so this placeholder draws as a circle.
        Skeleton(modifier = Modifier.size(52.dp), radius = 26.dp)
        // weight(1f) gives the text column all the width left after the circle, and the start
        // padding is taken from inside that share.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Skeleton(modifier = Modifier.fillMaxWidth(), height = 16.dp, radius = 4.dp)
            Spacer(modifier = Modifier.height(10.dp))
            Skeleton(width = 160.dp, height = 14.dp, radius = 4.dp)
        }
    }
}

@Composable
private fun SkeletonDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    // Modifier order matters here. The first padding is an outer margin with no bottom side, so
    // the next card's top margin spaces the cards. The shadow, background and border all use the
    // same 12dp shape so their edges line up, and the last padding insets the content 15dp inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(12.dp))
            .background(color = backgroundColor, shape = RoundedCornerShape(12.dp))
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(12.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // content is a plain composable lambda rather than a ColumnScope one, so its children
        // stack vertically but cannot use column-only modifiers such as weight.
        content()
    }
}
