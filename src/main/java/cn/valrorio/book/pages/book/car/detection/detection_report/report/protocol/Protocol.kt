/*
 * Renders a static, scrollable disclaimer screen. A nav bar with an empty title and a back action
 * sits on top, followed by a bold centered title and six numbered paragraphs taken from the
 * constants below. Three more composables pass their params and callbacks unchanged to the main
 * page, each leaving modifier at its default.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.protocol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

private const val PROTOCOL_TITLE = "安途通独立第三方车况检测系统免责声明"

/**
 * Paragraphs are drawn in list order, and each string carries its own leading number, so inserting
 * or reordering entries means renumbering the text by hand.
 */
private val protocolContents = listOf(
    "1. 安途通为商家和用户提供独立第三方车况检测系统，有助于提高商家的经营效率和提升用户的购车体验，有助于商家内部培训和提高车况检测技能。",
    "2. 安途通不参与任何车辆的线下具体检测工作，此车况检测报告是由商家自行检测、自行生成的检测报告。安途通仅提供独立第三方车况检测系统，并保障系统中生成的每一份检测报告都是独立的和不可篡改的，商家和用户可以随时查阅、下载或打印成纸质文件作为凭证。",
    "3. 安途通特别提示购车用户应当审慎作出相应决策，并将此检测报告仅作为参考性地位，买卖双方同意安途通作为独立第三方对此车况检测报告与实际情况不符事宜免责。",
    "4. 安途通为您提供独立第三方车况检测系统的软件技术服务，您同意并承诺您使用安途通检测报告仅供车辆评估参考使用，在未经安途通公司允许的前提下所进行的任何商业用途，以及转售、分销安途通检测报告都是被严格禁止的。",
    "5. 安途通车况检测报告仅呈现用户自行填写和检测的内容信息，在任何情况下，安途通或参与制作、生成或发布安途通报告的个人或实体，都没有责任和义务承担用户参考报告后签订的销售合同所造成的各类损失，以及利用报告所造成的任何侵权（包括自身疏忽）伤害。这些损失及伤害，包括但不限于直接的、间接的、附带的、特殊的、惩罚性的或类似的损害赔偿。",
    "6. 您同意不会因为在使用报告以外的行为中造成损失后，追究安途通及其附属公司及其董事、管理人员、员工和代理商的责任，也不会提出任何索赔、诉讼、损害赔偿或其他各类费用等要求。",
)

/**
 * The outer column fills the screen on a white background. The nav bar stays pinned at the top,
 * while the inner column takes the remaining height and scrolls.
 */
@Composable
fun BookCarDetectionDetectionReportReportProtocolProtocolPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keeps the nav bar pointing at the latest back callback across recompositions
    val currentOnBack by rememberUpdatedState(onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty string is passed as the nav bar title, because the page heading is drawn inside
        // the scrolling content instead.
        NavBar(
            "",
            onBackClick = currentOnBack
        )

        // weight(1f) gives this column all the height left after the nav bar, so only the text
        // scrolls. The horizontal padding comes after verticalScroll, so it insets the scrolled
        // content by 15dp on each side.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_FFFFFF))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The base size of 19 goes through getDisplayService().getFontSize and the result is
            // used as sp. The 28.sp line height is set directly, without that call.
            Text(
                text = PROTOCOL_TITLE,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, bottom = 15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp
            )

            // Each paragraph spans the full width with a 5dp gap below it. Its base size of 14
            // goes through the same getFontSize call, and its line height is a fixed 24.sp.
            protocolContents.forEach { paragraph ->
                Text(
                    text = paragraph,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 5.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = 24.sp
                )
            }

            // Adds 100dp of blank space after the last paragraph at the end of the scrollable
            // content.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Delegates to the main page, forwarding params, onBack and onNavigate as given.
 */
@Composable
fun CashbookCarDetectionReportProtocolPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportReportProtocolProtocolPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Another entry point with the same forwarding as the builder above.
 */
@Composable
fun ProtocolPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarDetectionDetectionReportReportProtocolProtocolPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * A third entry point that forwards its arguments to the main page in the same way.
 */
@Composable
fun Protocol(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarDetectionDetectionReportReportProtocolProtocolPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
