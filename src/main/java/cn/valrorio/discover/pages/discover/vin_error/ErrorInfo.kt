/*
 * Renders a static explanation page about correcting a frame-number lookup result: intro
 * paragraphs, a bold heading, numbered process steps, and a closing sentence with a tappable link
 * that opens the services route. The four public composables are identical: each ignores params
 * and delegates to ErrorInfoScreen. ErrorInfoScreen puts a fixed NavBar above a scrolling column
 * and builds that column from ErrorInfoText and ServiceText. ServiceText keeps the latest text
 * layout in state so that taps can be mapped to characters and checked against the link's
 * annotation. Every font size and line height is first passed through displayService.getFontSize.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R

/**
 * Route handed to onNavigate, with an empty map, when the link is tapped; it is also stored as the
 * annotation value, although the tap check only looks at the tag.
 */
private const val SERVICES_ROUTE = "pages/user/services/services"
/**
 * Must match in both pushStringAnnotation and getStringAnnotations, or no tap will ever be
 * recognised as a link tap.
 */
private const val SERVICE_TAG = "service"

/**
 * Shown in list order; only the first gets the 15dp top padding applied in ErrorInfoScreen.
 */
private val InfoParagraphs = listOf(
    "* 车商记车架号查车型功能希望为您提供更精准更优质的查询服务。",
    "* 在此特别感谢所有纠错者的贡献，车商记将继续努力为您创造更多价值。",
    "* 车商记特地为所有纠错贡献者赠送积分作为礼物，您获得的积分可用于兑换指定商品或服务（例如兑换账本VIP或续费等）。"
)

private val ProcessParagraphs = listOf(
    "第1步：将纠错信息提交审核；",
    "第2步：审核时间会在工作日72小时内完成；",
    "第3步：审核成功后系统将自动赠送200积分/辆。"
)

/**
 * The params argument is never read, here or in the three entry points that follow.
 */
@Composable
fun DiscoverVinErrorErrorInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    ErrorInfoScreen(
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun DiscoverVinErrorInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    ErrorInfoScreen(
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun VinErrorInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    ErrorInfoScreen(
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun ErrorInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    ErrorInfoScreen(
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
private fun ErrorInfoScreen(
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val scrollState = rememberScrollState()
    // Colours are read from resources on each composition and passed down, so the child
    // composables take them as parameters.
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)
    val blue = colorResource(R.color.color_0000FF)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(white),
    ) {
        // The keyboard is hidden before onBack runs, so it is not left open when the page is left.
        NavBar(
            title = "纠错说明",
            navBackgroundColor = white,
            backIconColor = colorResource(R.color.color_333333),
            rightTextColor = colorResource(R.color.color_333333),
            onBackClick = {
                Uni.hideKeyboard()
                onBack()
            },
        )
        // weight(1f) gives the scrolling area only the height left below the NavBar, so the bar
        // stays fixed and verticalScroll gets a bounded height to scroll within.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
        ) {
            // Index 0 gets 15dp of top padding and the others 0dp; every paragraph gets 5dp below
            // it.
            InfoParagraphs.forEachIndexed { index, paragraph ->
                ErrorInfoText(
                    text = paragraph,
                    topPadding = if (index == 0) 15.dp else 0.dp,
                    bottomPadding = 5.dp,
                    color = black,
                )
            }
            Text(
                text = "纠错流程：",
                color = black,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
            )
            ProcessParagraphs.forEach { paragraph ->
                ErrorInfoText(text = paragraph, bottomPadding = 5.dp, color = black)
            }
            ServiceText(
                textColor = black,
                linkColor = blue,
                onServiceClick = {
                    onNavigate(SERVICES_ROUTE, emptyMap())
                },
            )
            // Adds 100dp of blank space after the last text, so the scroll can carry it well clear
            // of the bottom edge.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * Applies 14 text on a 24 line height, both scaled by getFontSize, with 15dp side insets shared by
 * every block.
 */
@Composable
private fun ErrorInfoText(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    topPadding: Dp = 0.dp,
    bottomPadding: Dp = 0.dp,
) {
    Text(
        text = text,
        color = color,
        fontSize = displayService.getFontSize(14f).sp,
        lineHeight = displayService.getFontSize(24f).sp,
        textAlign = TextAlign.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 15.dp,
                top = topPadding,
                end = 15.dp,
                bottom = bottomPadding,
            ),
    )
}

@Composable
private fun ServiceText(
    textColor: androidx.compose.ui.graphics.Color,
    linkColor: androidx.compose.ui.graphics.Color,
    onServiceClick: () -> Unit,
) {
    // Filled by onTextLayout after each layout. While it is still null, before the first layout,
    // taps are ignored.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The annotation is pushed before the styled link text and popped right after it, so its range
    // covers only the quoted service name.
    val annotatedText = buildAnnotatedString {
        append("如您还有其他疑问可随时联系")
        pushStringAnnotation(tag = SERVICE_TAG, annotation = SERVICES_ROUTE)
        withStyle(
            style = SpanStyle(
                color = linkColor,
                textDecoration = TextDecoration.Underline,
            ),
        ) {
            append("“车商记客服”")
        }
        // Closes the annotation; without it, the trailing sentence would also carry the tag and
        // respond to taps.
        pop()
        append("了解详情。")
    }
    // Keys compare by equality, so a rebuilt text with the same content reuses the handler, while
    // a new onServiceClick lambda creates a new one.
    val inputHandler = remember(annotatedText, onServiceClick) {
        PointerInputEventHandler {
            detectTapGestures { position ->
                // Only taps landing on the annotated service span trigger navigation
                val result = layoutResult
                if (result != null) {
                    // Maps the tap point to the nearest character offset. For example, a tap over
                    // the link characters gives an offset inside the annotated range.
                    val offset = result.getOffsetForPosition(position)
                    // A zero-length query at that offset returns any annotation covering it, so a
                    // non-empty result means the tap hit the link span.
                    if (
                        annotatedText
                            .getStringAnnotations(SERVICE_TAG, offset, offset)
                            .isNotEmpty()
                    ) {
                        onServiceClick()
                    }
                }
            }
        }
    }
    // pointerInput restarts when annotatedText changes. The handler reads layoutResult at tap time
    // through the state delegate, so it always sees the current layout.
    BasicText(
        text = annotatedText,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
            .pointerInput(annotatedText, inputHandler),
        style = androidx.compose.ui.text.TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(24f).sp,
            textAlign = TextAlign.Start,
        ),
        onTextLayout = { layoutResult = it },
    )
}
