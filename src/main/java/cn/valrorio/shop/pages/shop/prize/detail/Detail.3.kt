package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Base information block of a prize activity; like activities (prizeType 3) use their own labels.
@Composable
private fun PrizeDetailBaseInfo(
    state: PrizeDetailPageState,
    onLikeClick: () -> Unit,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 5.dp)
    ) {
        PrizeDetailInfoRow(
            title = if (state.detail.prizeType == 3) "点赞活动编号" else "抽奖活动编号",
            value = state.detail.num
        )
        // trim() drops the separating space when either part is blank, e.g. an empty name with
        // phone "138" shows "138", not " 138"; both blank gives an empty value.
        PrizeDetailInfoRow(
            title = if (state.detail.prizeType == 3) "新建点赞活动发起人" else "新建抽奖活动发起人",
            value = "${state.detail.userInfo.name} ${state.detail.userInfo.phone}".trim()
        )
        PrizeDetailInfoRow(
            title = if (state.detail.prizeType == 3) "点赞活动发起时间" else "抽奖活动发起时间",
            value = parsePrizeTime(state.detail.startTime)
        )
        PrizeDetailInfoRow(
            title = if (state.detail.prizeType == 3) "点赞活动结束时间" else "抽奖活动结束时间",
            value = parsePrizeTime(state.detail.endTime)
        )
        // Exactly one of these two count rows shows: like activities (type 3) get the like
        // threshold, every other type gets the per-person draw count.
        if (state.detail.prizeType != 3) {
            PrizeDetailInfoRow(
                title = "设置抽奖次数",
                value = "${state.detail.prizeTimes}次/人"
            )
        }
        if (state.detail.prizeType == 3) {
            PrizeDetailInfoRow(
                title = "设置点赞达标数",
                value = "${state.detail.likeCount}点赞"
            )
        }
        // Type 2 keeps the draw-count row above and also gets this tappable like-threshold row,
        // which reports onLikeClick; the count of people who reached it comes from
        // state.finishCount, not from detail.
        if (state.detail.prizeType == 2) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(25.dp)
                    .clickable { onLikeClick() }
                    .padding(horizontal = 15.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
            ) {
                androidx.compose.material3.Text(
                    text = "点赞达标数和人数",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14.0F).sp
                )
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    androidx.compose.material3.Text(
                        text = "${state.detail.likeCount} 点赞 已达标${state.finishCount}人",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14.0F).sp
                    )
                    Icon(
                        name = "\ueac3",
                        size = 14.0F,
                        color = colorResource(R.color.color_000000),
                        modifier = androidx.compose.ui.Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
        // Blank remarks, whether empty or whitespace only, show "无" so the row is never empty.
        PrizeDetailInfoRow(
            title = "活动备注",
            value = state.detail.remarks.ifBlank { "无" },
            isRemark = true
        )
    }
}
