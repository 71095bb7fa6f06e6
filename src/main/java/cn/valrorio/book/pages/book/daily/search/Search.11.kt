package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Selected tags row + "clear selected" button.
 */
@Composable
private fun DailySearchSelectedRow(
    selectedList: List<SearchDailySelectedTag>,
    onRemoveSelected: (SearchDailySelectedTag) -> Unit,
    onClearSelected: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width left over after the fixed 30dp clear box, so the clear button always
        // stays on screen while the tags scroll sideways when they overflow.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In each chip, the start padding comes before background and clickable, so it is a
            // 10dp gap outside the white area and the touch target. The horizontal padding comes
            // after, so it stays inside the chip. An empty list leaves only the spacer.
            selectedList.forEach { tag ->
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .background(
                            colorResource(R.color.color_FFFFFF),
                            RoundedCornerShape(3.dp)
                        )
                        .clickable {
                            // A tap anywhere on the chip removes that tag. The close icon has no
                            // click handler of its own.
                            onRemoveSelected(tag)
                        }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Multiple texts of one tag are shown on a single line, separated by two
                    // spaces.
                    Text(
                        text = tag.texts.joinToString("  "),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(11f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    Image(
                        painter = painterResource(R.drawable.close),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(9.dp)
                    )
                }

            }

            // Leaves 30dp of empty room after the last chip when the row is scrolled to its end.
            Spacer(modifier = Modifier.width(30.dp))
        }

        // Square matching the 30dp row height. It is shown even when nothing is selected.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickable {
                    onClearSelected()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
