/*
 * Renders a scrollable service-agreement page for a paid mini-program subscription, with the
 * product name read from the navigation params. The name becomes the page title, which appears in
 * both the NavBar and a centered bold heading. The name is also inserted into most of the clause
 * strings below. Each clause goes through ProtocolText, so every paragraph shares one inset, font
 * size and line height.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.R
import cn.valrorio.payment.models.asText

@Composable
fun PaymentLiveStreamingProtocolPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // The name is converted to text with a fallback default, then trimmed. A blank result is
    // replaced by the same default, so a missing, empty or whitespace-only name all give the
    // fallback, and " Foo " becomes "Foo". Keying remember on params means this is recomputed only
    // when a new params map arrives.
    val productName = remember(params) { params["name"].asText("字节跳动").trim().ifBlank { "字节跳动" } }
    // Keyed on productName so the title string is rebuilt only when the trimmed name changes; it
    // feeds both the NavBar and the heading.
    val title = remember(productName) { "${productName}云帆小程序服务协议" }
    val pageBg = colorResource(R.color.color_FFFFFF)
    // textTitle and textPrimary read the same color resource but are kept as separate values for
    // the bar and the body text.
    val textTitle = colorResource(R.color.color_333333)
    val textPrimary = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = title,
            navBackgroundColor = pageBg,
            titleColor = textTitle,
            backIconColor = textTitle,
            onBackClick = onBack
        )
        // weight(1f) gives this column the height left after the NavBar. verticalScroll then
        // scrolls the clauses inside that space while the bar stays fixed above.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            ProtocolText("一、云帆服务内容及相关声明", textPrimary)
            ProtocolText("您付款购买“${productName}云帆小程序”的使用服务，即同意本服务协议，协议具体内容如下：", textPrimary)
            ProtocolText("1. 云帆为您开通“${productName}云帆小程序”的使用权限，您在使用过程中有任何使用问题可以随时咨询云帆客服，云帆客服正常工作时间为工作日的“9:30—17:30”。", textPrimary)
            ProtocolText("2. 云帆为您开通“${productName}云帆小程序”的使用权限的有效期为1年，有效期自付款购买成功当日开始计算。", textPrimary)
            ProtocolText("3. 开通“${productName}云帆小程序”的费用以付款时页面上显示的金额为准。", textPrimary)
            ProtocolText("4. 云帆为“${productName}云帆小程序”提供日常维护并及时解决小程序出现的问题。", textPrimary)
            ProtocolText("5. 您在使用“${productName}云帆小程序”和云帆相关产品或服务时，保证发布和传递的信息是真实的、准确的、合法的，禁止发布或从事任何违法、违规的信息或活动，如有上述行为的，云帆有权单方面无条件立即终止您的相关服务，如造成损失的，应当赔偿云帆的相关损失。", textPrimary)
            ProtocolText("6. 云帆仅为您提供“${productName}云帆小程序”的使用及其相关的软件技术服务，您在使用“${productName}云帆小程序”时应当严格遵守第三方（包括但不限于：${productName}相关公司或其他实体或个人）的相关监管要求，如因违反第三方监管要求或有侵权等行为的，云帆有权根据第三方要求进行整改您的账号或信息，情节严重的甚至会单方面无条件关闭您的账号等行为，如造成相关损失和法律责任的，应当由您自己全权负责；如造成云帆公司相关损失的，应当赔偿云帆公司的相关损失，云帆公司有权追究因此造成的相关法律责任，此时云帆有权单方面无条件终止您的相关服务。", textPrimary)
            ProtocolText("二、其他", textPrimary)
            ProtocolText("1. 您购买本服务产品为虚拟内容，购买成功之后不可变更、退订或转让，不得以未使用或未充分使用或不会使用或因被${productName}平台处罚而不能使用为理由要求变更、退订或转让。", textPrimary)
            ProtocolText("2. 您在使用“${productName}云帆小程序”期间如有相关事项与云帆公司发生争议的，应当先友好协商，如协商不成的，可在本协议有效期内向云帆公司注册地的人民法院起诉。", textPrimary)
            ProtocolText("3. 本协议无其他任何附件、口头说明或其他方案等附带文件，均以本协议为准。", textPrimary)
            ProtocolText("4. 本协议无需签字或盖章，在您付款购买成功时即表示您已认真阅读并同意上述内容并立即生效。", textPrimary)
            // Leaves 100dp of empty space after the last clause, so it can be scrolled up clear of
            // the bottom edge.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Uses 15dp side padding, matching the heading's horizontal inset, and a 5dp bottom gap between
 * paragraphs. Line height is getFontSize(24f) against a text size of getFontSize(14f), so both
 * scale through the same service.
 */
@Composable
private fun ProtocolText(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 5.dp),
        color = color,
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Start,
        lineHeight = displayService.getFontSize(24f).sp
    )
}
