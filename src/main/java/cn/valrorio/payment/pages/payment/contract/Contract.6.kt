package cn.valrorio.payment.pages.payment.contract

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

@Composable
private fun ContractRechargeInstructions(titleColor: Color, textColor: Color) {
    // The block spans 83% of the parent's width and is left-aligned inside it; where it sits
    // within the parent depends on the caller's alignment.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.83f)
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title and item sizes pass through displayService.getFontSize, so they follow its
        // scaling, while the 16.sp line height below stays fixed.
        Text(
            text = "充值说明",
            color = titleColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The numbering is part of each string, so reordering or removing an item means
            // renumbering the rest by hand.
            ContractInstructionText(
                text = "1.充值的电子合同为APP内虚拟内容，不是实物商品。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "2.每笔充值的电子合同份数有效期为一年，过期将自动失效并清除；请合理适当充值，建议少量多次、用完再充。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "3.充值的电子合同份数为虚拟商品消费，无法提现、退订或转赠他人。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "4.如有其他疑问请联系示例应用客服咨询。",
                textColor = textColor,
            )
        }
    }
}

@Composable
private fun ContractInstructionText(text: String, textColor: Color) {
    // Line height is a fixed 16.sp while the font size is scaled; a scaled size above 16 would
    // make wrapped lines crowd or overlap.
    Text(
        text = text,
        modifier = Modifier.padding(top = 3.dp),
        color = textColor,
        fontSize = displayService.getFontSize(11f).sp,
        lineHeight = 16.sp,
    )
}
