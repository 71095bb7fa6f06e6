package cn.valrorio.book.pages.book.car.authority

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R

// Header row of the authority table: a fixed title cell, then a horizontally scrolling row
// holding one column per role followed by the add-role cell.
@Composable
private fun AuthorityHeader(
    roles: List<AuthorityRoleState>,
    horizontalState: ScrollState,
    onAddRole: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The right border separates the fixed title from the scrolling columns. The 85dp label is
        // aligned to the cell's end.
        Box(
            modifier = Modifier
                .width(titleColumnWidth())
                .height(40.dp)
                .authorityCellBorder(color = colorResource(R.color.color_DCDCDC), showRight = true),
            contentAlignment = Alignment.CenterEnd
        ) {
            Text(
                text = "员工身份",
                modifier = Modifier
                    .width(85.dp)
                    .padding(horizontal = 5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
        }

        // weight(1f) gives the scrolling part whatever width the fixed title cell leaves. The
        // scroll state comes from the caller, so the caller owns this row's offset and can share
        // it with other rows.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(horizontalState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each role column's width depends on roles.size, so adding or removing a role resizes
            // every column.
            roles.forEachIndexed { index, role ->
                Row(
                    modifier = Modifier
                        .width(roleColumnWidth(roles.size))
                        .height(40.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first two roles are marked as belonging to this car.
                    if (index == 0 || index == 1) {
                        Text(
                            text = "此车",
                            modifier = Modifier.padding(end = 2.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The first two roles also show the "此车" prefix, which leaves less room for
                    // the name. Their names shrink from 12sp down to 8sp in 0.5sp steps and clip
                    // instead of ellipsizing. All other roles stay at 12sp and end in an ellipsis.
                    if (index == 0 || index == 1) {
                        Text(
                            text = displayRoleName(role.role),
                            color = colorResource(R.color.color_333333),
                            fontSize = 12.sp,
                            autoSize = TextAutoSize.StepBased(8.sp, 12.sp, 0.5.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    } else {
                        Text(
                            text = displayRoleName(role.role),
                            color = colorResource(R.color.color_333333),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // The add-role cell sits inside the scrolling row, so it always comes after the last
            // role and scrolls with it. When the role list is empty, it is the only scrolling
            // cell.
            Box(
                modifier = Modifier
                    .width(customColumnWidth())
                    .height(40.dp)
                    .clickable { onAddRole() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "+自定义身份",
                    color = colorResource(R.color.color_C40000),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}
