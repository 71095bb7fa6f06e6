package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import cn.valrorio.common.services.getDisplayService

// Leave-approval row: a clickable strip with the title, the pending count with an
// icon, and an approval badge shown when the count is positive.
@Composable
private fun MyCollectAskoffApprovalRow(count: Int, onClick: () -> Unit) {
    // The click handler sits on the full-width outer Row, so taps in the side margins also fire
    // onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // A 0.92 width centered in the Box leaves about 4% margin on each side, e.g. a 360dp
            // strip gives content about 331dp wide.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f).height(52.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "请假审批",
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = colorResource(R.color.color_000000)
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Positive counts turn red; zero and negative stay grey, matching the badge
                    // condition below.
                    Text(
                        "${count}个",
                        Modifier.padding(end = 5.dp),
                        color = colorResource(if (count > 0) R.color.color_C40000 else R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                    Icon("\uEAC3", 13.dp, colorResource(R.color.color_A9A9A9))
                }
            }
            // The badge sits in the same center-aligned Box, so it is drawn over the middle of the
            // strip instead of taking space in the row; zero or negative counts show none.
            if (count > 0) {
                Image(
                    painterResource(R.drawable.approval),
                    contentDescription = null,
                    modifier = Modifier
                        .size(35.dp)
                )
            }
        }
    }
}
