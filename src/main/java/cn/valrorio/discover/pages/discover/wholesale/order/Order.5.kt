package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whMap
import cn.valrorio.discover.pages.discover.wholesale.common.wholesaleGreen
import kotlin.ranges.coerceIn

// Wholesale order progress display: a status column with a step list,
// where each step shows a numbered marker and its label.
@Composable
private fun WholesaleOrderProgress(
    details: Map<String, Any?>,
    isDealer: Boolean,
    identity: String,
) {
    val records = whMap(details, "records")
    // The "申请" identity always shows the first step as current, whatever index the records hold.
    val activeIndex = (if (identity == "申请") {
        0
    } else if (isDealer) {
        // Dealers read the handler's step index, everyone else the applicant's, so the two sides
        // can stand on different steps of the same order.
        whLong(records, "handlerStepIndex").toInt()
    } else {
        whLong(records, "applyStepIndex").toInt()
    }).coerceIn(0, 5)
    val steps = listOf(
        "查看和沟通车辆信息及车况详情",
        if (isDealer) "买家确认合同并签字" else "您确认合同并签字",
        if (isDealer) "等待您的签字" else "等待对方签字",
        "等待验车/过户",
        "交易结束，双方互评",
        "解冻保证金，本次交易结束",
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        steps.forEachIndexed { index, title ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (index <= activeIndex) wholesaleGreen else colorResource(R.color.color_DCDCDC)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (index < activeIndex) "✓" else (index + 1).toString(),
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The connector is drawn below every marker but the last, so the list ends on
                    // a circle.
                    if (index < steps.lastIndex) {
                        Box(
                            modifier = Modifier
                                .size(width = 2.dp, height = 23.dp)
                                .background(if (index < activeIndex) wholesaleGreen else colorResource(R.color.color_DCDCDC)),
                        )
                    }
                }
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 10.dp, top = 1.dp),
                    color = colorResource(if (index <= activeIndex) R.color.color_333333 else R.color.color_999999),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
