package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * 日期按钮：宽110x高30，白底0.5dp边框(#DCDCDC)，圆角4，居中
 * 文字12号黑色单行，右侧11x11下箭头图标
 */
@Composable
private fun DateButton(text: String, onClick: () -> Unit) {
    // The clip and the border use the same 4dp rounded shape so the outline and the clipped
    // content meet at the same corners.
    PressableBox(
        modifier = Modifier
            .width(110.dp)
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        background = colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Text is kept to one ellipsized line so long dates fit the fixed 110dp width. That
            // leaves roughly 110 − 16 padding − 13.5 icon = 80.5dp for text. The 12 is a base size
            // passed through the display service.
            Text(
                text = text,
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_000000),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * 科目Tab栏：白色容器，底部分隔线，LazyRow横向滚动
 */
@Composable
private fun SubjectsTabs(
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Padding is applied only at the start, so chips begin 10dp in from the left and can
        // scroll flush to the right edge.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(43.dp)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The key joins index and type, so tabs sharing a type still get distinct keys,
            // because the index alone is already unique within the list.
            itemsIndexed(
                tabs,
                key = { index, tab -> "tab_${index}_${tab.type}" }
            ) { index, tab ->
                val isActive = if (pagerStatePage == activeTabIndex) index == pagerStatePage
                              else index == activeTabIndex
                SubjectTabChip(
                    label         = tab.label,
                    isActive      = isActive,
                    showUnderline = isActive,
                    onClick       = { onTabClick(index) }
                )
            }
        }
        // The divider sits under the row inside the white column and spans its full width.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}
