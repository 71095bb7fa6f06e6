package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.wholesale.common.getWholesaleGreen
import cn.valrorio.discover.pages.discover.wholesale.common.getWholesaleRed
import cn.valrorio.discover.pages.discover.wholesale.common.whText

// Banner that states the current status of a wholesale order and, when the
// application was rejected, the reason given for the rejection.
@Composable
private fun WholesaleOrderStatusBanner(order: Map<String, Any?>, isSeller: Boolean) {
    val applyStatus = order.whText("applyStatus")
    val orderStatus = order.whText("orderStatus")
    val orderStatus2 = order.whText("orderStatus2")
    val result = order.whText("result")
    val result2 = order.whText("result2")
    // Branch order sets priority: a rejected or cancelled application wins over any order status,
    // and the both-failed check must come before the plain completed check, since a failed deal
    // also has both statuses at "已完成".
    val title = when {
        applyStatus == "已拒绝" -> if (isSeller) "您已拒签" else "卖家已拒签"
        applyStatus == "已取消" -> if (isSeller) "买家已取消" else "您已取消订单"
        orderStatus == "已完成" && orderStatus2 == "已完成" && result == "失败" && result2 == "失败" -> "交易失败"
        orderStatus == "已完成" && orderStatus2 == "已完成" -> "交易完成"
        // A mismatched pair of order statuses matches no branch here and falls through to the
        // signing prompt.
        orderStatus == "进行中" && orderStatus2 == "进行中" -> "合同已生效，等待验车/过户"
        else -> "请核对合同信息并完成签字"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Green only for a completed deal or a contract in effect; every other title, including
        // the default sign-contract prompt, is shown in red.
        Text(
            text = title,
            color = if (title == "交易完成" || title.startsWith("合同已生效")) getWholesaleGreen() else getWholesaleRed(),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The reason line appears only for a rejected application with a non-blank reason; a
        // cancelled order never shows one.
        if (applyStatus == "已拒绝" && order.whText("reason").isNotBlank()) {
            Text(
                text = "拒绝原因：${order.whText("reason")}",
                modifier = Modifier.padding(top = 7.dp),
                color = colorResource(R.color.color_606060),
                fontSize = 12.sp,
            )
        }
    }
}
