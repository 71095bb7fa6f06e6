package cn.valrorio.payment.pages.payment.sms

import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SmsRechargeInstructions(titleColor: Color, textColor: Color) {
    // Takes 83% of the parent width, leaving side margins without fixed padding.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.830f)
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Size goes through the display service, so 13 is a base value rather than a fixed sp; the
        // heading stays 2 above the 11 used for items.
        Text(
            text = "充值说明",
            color = titleColor,
            fontSize = getDisplayService().getFontSize(13.0f).sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Items are numbered in their text rather than by a list layout, so adding, removing
            // or reordering a line means renumbering the strings by hand.
            SmsInstructionText("1.用于店铺抽奖活动中抽奖人使用手机号验证码登录抽奖。", textColor)
            SmsInstructionText("2.每笔充值的短信条数有效期为一年，过期将自动失效并清除；请合理适当充值，建议少量多次、用完再充。", textColor)
            SmsInstructionText("3.充值的短信条数为虚拟商品消费，无法提现、退订或转赠他人。", textColor)
            SmsInstructionText("4.如有其他疑问请联系示例应用客服咨询。", textColor)
        }
    }
}

@Composable
private fun SmsInstructionText(text: String, textColor: Color) {
    // Line height is a fixed 16.sp while the font size is scaled, so a large scaled size could
    // crowd wrapped lines.
    Text(
        text = text,
        modifier = Modifier.padding(top = 3.dp),
        color = textColor,
        fontSize = getDisplayService().getFontSize(11.0f).sp,
        lineHeight = 16.sp
    )
}
