package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Part of the maintain screen: the selected-person bar, a horizontally scrollable
// row showing the person's name and a remove control, with a delete icon at the end.
@Composable
private fun MaintainSelectedPersonBar(
    person: MaintainPerson,
    selectedScrollState: ScrollState,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes the width left after the fixed 45dp delete box, so a long chip scrolls here
        // instead of pushing the icon off screen. The padding comes after horizontalScroll, so it
        // scrolls with the content.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(selectedScrollState)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clickable comes after padding, so only the area inside the 10dp side padding takes
            // taps.
            Row(
                modifier = Modifier
                    .height(22.dp)
                    .background(
                        colorResource(id = R.color.color_FFFFFF),
                        RoundedCornerShape(3.dp)
                    )
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Inside the scroll the width is unbounded, so a long name widens the chip rather
                // than being cut with an ellipsis; maxLines keeps it to one line.
                Text(
                    text = person.name,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(id = R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(9.dp)
                )
            }
            // Adds end space inside the scrolling content after the chip.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Calls the same onRemove as the chip. Its end padding precedes clickable, so the tap area
        // is 30dp wide.
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
            )
        }
    }
}
