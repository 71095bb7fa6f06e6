package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb

// The card that summarises one leave request.
@Composable
private fun AskoffInfoCard(info: AskoffInfo) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header has a fixed 60dp height. SpaceBetween puts the asker block at the start and
        // the days label at the far end.
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                // The portrait size is 40 here and 30 in the approver row below.
                Portrait(
                    info.asker,
                    40
                )
                Column(
                    modifier = Modifier.padding(start = 7.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Name and phone stay on one line each with an ellipsis, so long values cannot
                    // grow past the fixed 60dp header height.
                    Text(
                        text = info.asker.name,
                        color = colorResource(R.color.color_000000),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = info.asker.phone,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Text(
                text = "请假：${info.daysText()}天",
                color = colorResource(R.color.color_C40000),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        AskoffInlineRow("请假日期范围:", "${info.startDate} ~ ${info.endDate}")
        // Fields that may be blank go through textOrNone. The date range above and the approval
        // time below are shown as given.
        AskoffBlockRow("提交申请时间:", info.createTime.textOrNone())
        AskoffBlockRow("请假原因:", info.reason.textOrNone())
        // Any status other than 0 shows the approval remarks. At status 0 they are hidden, and so
        // is the approver section further down, which tests the same condition.
        if (info.status != 0) {
            AskoffBlockRow("审批备注:", info.remarks.textOrNone())
        }
        // An empty image list draws nothing, so no blank 65dp strip is left.
        if (info.imgList.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(65.dp).padding(start = 15.dp, top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The inner row scrolls sideways, so thumbnails past the card width stay reachable
                // instead of being clipped.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The index is passed along with the whole request, so the click handler knows
                    // which image was tapped.
                    info.imgList.forEachIndexed { index, token ->
                        ImageThumb(
                            url = token.thumbUrl(),
                            modifier = Modifier.clickable { onImageClick(info, index) },
                            width = 50.dp,
                            height = 50.dp,
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }
        // This shares the status check with the remarks row, so the approver's name and time are
        // read only when status is not 0.
        if (info.status != 0) {
            Text(
                text = "审批人",
                modifier = Modifier.padding(start = 15.dp, top = 15.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = 14.sp,
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 10.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Portrait(
                    info.approver,
                    30
                )
                Text(
                    text = info.approver.name,
                    modifier = Modifier.padding(start = 7.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = info.approvalTime,
                    modifier = Modifier.padding(start = 12.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
