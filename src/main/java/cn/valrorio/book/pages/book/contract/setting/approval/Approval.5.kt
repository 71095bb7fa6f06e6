package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Tappable approver row: flow marker and title on the left, the approver's
// portrait, name and an arrow on the right, optionally followed by a divider.
@Composable
private fun ApprovalApproverRow(
    title: String,
    showTopLine: Boolean = false,
    showBottomLine: Boolean = false,
    showDivider: Boolean = true,
    person: ApprovalPerson,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the whole 55dp row, including the 15dp side insets, takes
    // taps. The white background is set first so the press indication draws over it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier, verticalAlignment = Alignment.CenterVertically
        ) {
            ApprovalFlowMarker(
                showTopLine = showTopLine,
                showBottomLine = showBottomLine
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13F).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        // The weighted spacer takes all leftover width, which pins the portrait, name and arrow
        // group to the right edge.
        Spacer(modifier = Modifier.weight(1F))
        Row(
            modifier = Modifier, verticalAlignment = Alignment.CenterVertically
        ) {
            ApprovalPortrait(person.portrait)
            // The 120dp cap makes a long name ellipsize on one line instead of pushing the arrow
            // further out.
            Text(
                text = person.displayName(),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 120.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15F).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // Rotation only affects drawing, so the arrow keeps its 11×8dp layout slot even though
            // it is drawn a quarter turn counter-clockwise.
            Image(
                painter = painterResource(id = R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(width = 11.dp, height = 8.dp)
                    .rotate(-90F),
                contentScale = ContentScale.Fit
            )
        }
    }
    // The divider is a sibling of the row, not inside it, so it only appears below the row when
    // the caller stacks children vertically.
    if (showDivider) {
        HorizontalDivider(
            thickness = 0.5F.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}
