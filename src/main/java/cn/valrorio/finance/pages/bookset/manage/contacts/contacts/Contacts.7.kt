package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// Card for one request to join: the applicant's avatar, nickname and phone,
// a dial action and the refuse/accept buttons.
@Composable
private fun ApplyCard(
    item: ApplyItem,
    onCall: (String) -> Unit,
    onRefuse: () -> Unit,
    onPass: () -> Unit,
) {
    // Modifier order matters here. The first padding is the outer margin. The shadow is drawn
    // before the clip, so clipping does not cut it off. The last padding is the inner spacing on
    // the white card.
    Column(
        modifier = Modifier
            .padding(start = 20.dp, end = 20.dp, top = 15.dp)
            .shadow(8.dp, RoundedCornerShape(10.dp), ambientColor = colorResource(R.color.color_8B8B8B), spotColor = colorResource(R.color.color_8B8B8B))
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, bottom = 12.5.dp, top = 12.5.dp, end = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every font size and line height goes through getDisplayService().getFontSize. Each line
        // height is 2 above its font size.
        Text(
            text = "申请日期 ${item.date}",
            color = colorResource(R.color.color_272727),
            fontSize = getDisplayService().getFontSize(9f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.End,
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp)
        )
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Avatar(
                avatar = item.avatar,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(40.dp)
            )
            // The weight takes the width left over after the 40dp avatar. This bounded width is
            // what lets the one-line nickname and the join target ellipsize instead of
            // overflowing.
            Column(
                modifier = Modifier
                    .padding(start = 10.dp, top = 5.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.nickname,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row(
                    modifier = Modifier
                        .padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.phone,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The clip comes before the background and the click, so both the red fill and
                    // the touch ripple get rounded corners. The clickable comes before the final
                    // padding, so the whole pill, padding included, responds to taps.
                    Text(
                        text = "拨打电话",
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        modifier = Modifier
                            .padding(start = 15.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(colorResource(R.color.color_C40000))
                            .clickable {
                                // The card only hands the raw phone string to the caller. Dialing
                                // is done by whoever supplies onCall.
                                onCall(item.phone)
                            }
                            .padding(vertical = 3.dp, horizontal = 10.dp)
                    )
                }
                // This is a 0.5dp divider. The padding comes before the background, so the grey
                // fill stops 10dp short of the end and sits 5dp below the phone row.
                Box(modifier = Modifier
                    .padding(end = 10.dp)
                    .padding(top = 5.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
                )
                Text(
                    text = "申请加入 > ${item.name}",
                    color = colorResource(R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(top = 5.dp)
                )
            }
        }
        // Both buttons use weight 1f, so they split the row evenly after the 15dp gap.
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, top = 15.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            ApplyButton(
                "拒 绝", colorResource(R.color.color_606060), Modifier.weight(1f)
            ) {
                onRefuse()
            }
            ApplyButton(
                "同意加入", colorResource(R.color.color_C40000), Modifier.weight(1f)
            ) {
                onPass()
            }
        }
    }
}
