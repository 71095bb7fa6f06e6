package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// 状态弹窗内容：标题、考勤状态选项，以及底部的取消 / 确定按钮
@Composable
fun MyCollectStatusDialogContent(
    status: String,
    onStatusSelected: (String) -> Unit,
    shiftName: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    cancelColor: Color,
    confirmColor: Color
) {
    // clip comes before background so the white fill follows the 7.5dp rounded corners. The width
    // is 82% of the space the parent offers.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.82f)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title embeds shiftName, so "上班" reads "修改上班状态".
            Text(
                text = "修改${shiftName}状态",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(color = colorResource(R.color.color_F0F0F0), thickness = 0.5.dp)

        // 选项列表；"迟到" 只在上班时显示，"早退" 只在下班时显示
        val normalSelected = status == "正常"
        // Caching the lambda on onStatusSelected gives StatusOptionRow the same instance across
        // recompositions until the callback itself changes. A caller passing a fresh lambda each
        // time rebuilds all four.
        val normalAction = remember(onStatusSelected) { { onStatusSelected("正常") } }
        StatusOptionRow("正常", normalSelected, normalAction)

        // Matching is exact. Any shiftName other than "上班" or "下班" leaves only "正常" and "旷工".
        if (shiftName == "上班") {
            val lateSelected = status == "迟到"
            val lateAction = remember(onStatusSelected) { { onStatusSelected("迟到") } }
            StatusOptionRow("迟到", lateSelected, lateAction)
        }

        if (shiftName == "下班") {
            val earlySelected = status == "早退"
            val earlyAction = remember(onStatusSelected) { { onStatusSelected("早退") } }
            StatusOptionRow("早退", earlySelected, earlyAction)
        }

        // "旷工" has no shift condition, so it appears for every shiftName.
        val absentSelected = status == "旷工"
        val absentAction = remember(onStatusSelected) { { onStatusSelected("旷工") } }
        StatusOptionRow("旷工", absentSelected, absentAction)

        // 底部 20dp 间距
        Spacer(modifier = Modifier.height(20.dp))

        // 下方分割线
        HorizontalDivider(color = colorResource(R.color.color_F0F0F0), thickness = 0.5.dp)

        // 底部按钮行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 取消按钮
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .clickable(onClick = onCancel),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel and confirm both take weight 1f, so they split the width left after the
                // 0.5dp line equally.
                Text(
                    text = "取消",
                    color = cancelColor,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                )
            }

            // 中间竖线
            Box(
                modifier = Modifier
                    .width(0.5.dp)
                    .height(60.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )

            // 确定按钮
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .clickable(onClick = onConfirm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = confirmColor,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
