package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

/**
 * Bar showing the selected person: the person's name in a horizontally scrollable row
 * and a remove button; tapping either calls [onRemove].
 */
@Composable
private fun MaintainRecordSelectedPersonBar(
    person: MaintainRecordPerson,
    state: ScrollState,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp).background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this row only the width left after the 45dp delete box, so a long name
        // scrolls here instead of pushing the delete button off screen. The padding comes after
        // horizontalScroll, so the 15dp start gap scrolls with the name.
        Row(
            modifier = Modifier.weight(1f)
                .horizontalScroll(state = state)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes after padding, so only the name and icon respond to taps, not the
            // 10dp side padding.
            Row(
                modifier = Modifier.height(22.dp)
                    .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Inside horizontalScroll the width is unbounded, so a long name scrolls rather
                // than showing an ellipsis.
                Text(
                    text = person.name,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 5.dp).size(9.dp)
                )
            }
            // Lets the chip scroll 30dp clear of the row's right edge.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // padding(end) precedes clickable, so only the left 30dp of the 45dp box is tappable.
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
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
