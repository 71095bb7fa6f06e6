/*
 * Shows a full-screen consent gate whose agreement dialog cannot be dismissed. The message text
 * contains two tappable link spans, and tapping one swaps the dialog for a protocol page chosen by
 * index. `PrivacyConsentGate` owns the two pieces of state: whether the second confirmation is
 * showing and which protocol page is open. `PrivacyAgreementDialog` picks its wording and button
 * labels from the confirmation flag. `PrivacyMessageText` maps a tap position to a character
 * through the last text layout, then looks up the annotation tags that `buildPrivacyMessage`
 * attached. The first refusal switches to the second-confirmation wording, and a second refusal
 * calls `onExit`.
 */
package cn.valrorio.valrorio.pages.privacy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.valrorio.valrorio.R
import cn.valrorio.common.pages.common.protocol.CommonProtocolPage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * These tags are pushed by `buildPrivacyMessage` and looked up by `PrivacyMessageText`. If the two
 * sides stop matching, taps on the links do nothing.
 */
private const val PRIVACY_POLICY_TAG = "privacy-policy"
private const val USER_PROTOCOL_TAG = "privacy-user-protocol"

@Composable
fun PrivacyConsentGate(
    onReady: () -> Unit,
    onAccept: () -> Boolean,
    onExit: () -> Unit,
) {
    // While false, the dialog shows the full first-time message. The first refusal sets it to
    // true, and Back sets it to false again.
    var secondConfirm by remember { mutableStateOf(false) }
    // Null means the dialog is shown. The value 1 or 2, from a link tap, replaces the dialog with
    // `CommonProtocolPage` for that index.
    var selectedProtocolIndex by remember { mutableStateOf<Int?>(null) }

    // Keyed on `Unit`, so `onReady` runs once each time the gate enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onReady()
    }

    // Back closes the protocol page first, then leaves the second confirmation; otherwise it is swallowed.
    BackHandler {
        if (selectedProtocolIndex != null) {
            selectedProtocolIndex = null
        } else if (secondConfirm) {
            secondConfirm = false
        }
    }

    Box(
        modifier =
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The `Dialog` is left out of composition while a protocol page is open, so its window
        // does not cover the page.
        if (selectedProtocolIndex != null) {
            // Leaving the page clears only the index, so the dialog returns with the same
            // `secondConfirm` state it had before.
            CommonProtocolPage(
                params = mapOf("index" to selectedProtocolIndex),
                onBack = { selectedProtocolIndex = null },
            )
        } else {
            PrivacyAgreementDialog(
                secondConfirmation = secondConfirm,
                onProtocolClick = { selectedProtocolIndex = it },
                onAccept = {
                    if (!onAccept()) {
                        // Runs only when `onAccept` returns false. No state changes either way, so
                        // after a failure the same dialog stays up and the user can tap again.
                        Uni.showFailToast("保存隐私授权失败，请重试")
                    }
                },
                onRefuse = {
                    if (secondConfirm) {
                        // Two steps: the first refusal only switches the wording, and `onExit` is
                        // reached only from the second-confirmation dialog.
                        onExit()
                    } else {
                        secondConfirm = true
                    }
                },
            )
        }
    }
}

@Composable
private fun PrivacyAgreementDialog(
    secondConfirmation: Boolean,
    onProtocolClick: (Int) -> Unit,
    onAccept: () -> Unit,
    onRefuse: () -> Unit,
) {
    val surface = colorResource(R.color.color_FFFFFF)
    val title = colorResource(R.color.color_272727)
    val body = colorResource(R.color.color_606060)
    val divider = colorResource(R.color.color_F0F0F0)
    val link = Color(0xFFC40000)

    // Rebuilt only when the confirmation flag or body color changes. The link color is a constant,
    // so it needs no key.
    val message =
        remember(secondConfirmation, body) {
            buildPrivacyMessage(
                secondConfirmation = secondConfirmation,
                contentColor = body,
                linkColor = link,
            )
        }

    // The empty `onDismissRequest` and both dismiss flags set to false mean only the two buttons
    // change anything. Turning off the platform width lets the `Column` below size itself.
    Dialog(
        onDismissRequest = {},
        properties =
        DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The width is 88% of the window, capped at 420dp. A 360dp-wide window gives about 317dp,
        // while a 600dp window gives 528dp, which the cap reduces to 420dp.
        Column(
            modifier =
            Modifier
                .fillMaxWidth(0.88f)
                .wrapContentWidth()
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (secondConfirmation) "温馨提示" else "用户使用协议和隐私政策",
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 14.dp),
                color = title,
                fontSize = (displayService.getFontSize(18F)).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = (displayService.getFontSize(22F)).sp,
            )

            PrivacyMessageText(
                text = message,
                onProtocolClick = onProtocolClick,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            )

            // A 0.5dp hairline separates the message from the button row. The vertical spacer
            // between the buttons matches it.
            Spacer(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(divider),
            )

            Row(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1, so the refuse and accept actions each fill half of
                // the 52dp row.
                PrivacyActionButton(
                    text = if (secondConfirmation) "退出应用" else "暂不同意",
                    color = body,
                    onClick = onRefuse,
                    modifier = Modifier.weight(1F),
                )

                Spacer(
                    modifier =
                    Modifier
                        .width(0.5.dp)
                        .height(52.dp)
                        .background(divider),
                )

                PrivacyActionButton(
                    text = if (secondConfirmation) "同意并继续" else "同意",
                    color = title,
                    fontWeight = FontWeight.Medium,
                    onClick = onAccept,
                    modifier = Modifier.weight(1F),
                )
            }
        }
    }
}

@Composable
private fun PrivacyMessageText(
    text: AnnotatedString,
    onProtocolClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the layout that `onTextLayout` stores. A tap that arrives before the first layout has
    // no result and is ignored.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val style =
        TextStyle(
            color = colorResource(R.color.color_606060),
            fontSize = (displayService.getFontSize(14F)).sp,
            lineHeight = (displayService.getFontSize(22F)).sp,
        )
    val tapModifier =
        modifier.pointerInput(text) {
            detectTapGestures { offset ->
                val result = layoutResult.value ?: return@detectTapGestures
                // Clamped to [0, length − 1], so a tap past the end of the text maps to the last
                // character. For empty text both indices are 0.
                val offsetIndex =
                    result
                        .getOffsetForPosition(offset)
                        .coerceIn(0, (text.length - 1).coerceAtLeast(0))
                // Together with `offsetIndex`, this forms the one-character range [i, i+1) that
                // contains the tapped character.
                val nextIndex = (offsetIndex + 1).coerceAtMost(text.length)
                // Each check fires only if an annotation with that tag overlaps the tapped
                // character. Taps on plain text match neither branch and do nothing.
                when {
                    text.getStringAnnotations(
                        tag = USER_PROTOCOL_TAG,
                        start = offsetIndex,
                        end = nextIndex,
                    ).isNotEmpty() -> {
                        // The page index is fixed here by the tag, not read from the annotation's
                        // string value, although `buildPrivacyMessage` stores the same numbers.
                        onProtocolClick(1)
                    }

                    text.getStringAnnotations(
                        tag = PRIVACY_POLICY_TAG,
                        start = offsetIndex,
                        end = nextIndex,
                    ).isNotEmpty() -> {
                        onProtocolClick(2)
                    }
                }
            }
        }

    BasicText(
        text = text,
        modifier = tapModifier,
        style = style,
        onTextLayout = { layoutResult.value = it },
    )
}

@Composable
private fun PrivacyActionButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    // The `clickable` modifier covers the whole 52dp box, so the full half-width cell responds to
    // taps, not just the label.
    Box(
        modifier =
        modifier
            .height(52.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = (displayService.getFontSize(16F)).sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            lineHeight = (displayService.getFontSize(18F)).sp,
        )
    }
}

/**
 * The result is a body-colored lead-in, a user-protocol link, a connector, a privacy-policy link
 * and a closing sentence. Only the lead-in and closing sentence depend on `secondConfirmation`.
 */
private fun buildPrivacyMessage(
    secondConfirmation: Boolean,
    contentColor: Color,
    linkColor: Color,
) = buildAnnotatedString {
    withStyle(SpanStyle(color = contentColor)) {
        if (secondConfirmation) {
            append("进入应用前，您需先同意")
        } else {
            append("请您务必审慎阅读、充分理解“用户使用协议”和“隐私政策”各条款，包括但不限于：为保障账号安全、提供车辆信息发布、图片上传、消息通知、故障排查等必要服务，我们会根据具体功能收集必要信息。\n\n您可阅读")
        }
    }

    // The annotation covers everything appended until the matching `pop()`. Without the pop, the
    // connector and the policy link would also carry this tag, and taps on them would open page 1.
    pushStringAnnotation(tag = USER_PROTOCOL_TAG, annotation = "1")
    withStyle(
        SpanStyle(
            color = linkColor,
            fontWeight = FontWeight.Medium,
        ),
    ) {
        append("《用户使用协议》")
    }
    pop()

    withStyle(SpanStyle(color = contentColor)) {
        append("和")
    }

    // The tag range covers only the bracketed title, so taps on the connector text between the two
    // links open nothing.
    pushStringAnnotation(tag = PRIVACY_POLICY_TAG, annotation = "2")
    withStyle(
        SpanStyle(
            color = linkColor,
            fontWeight = FontWeight.Medium,
        ),
    ) {
        append("《隐私政策》")
    }
    pop()

    withStyle(SpanStyle(color = contentColor)) {
        if (secondConfirmation) {
            append("，否则将退出应用。")
        } else {
            append("了解详细信息。如果您同意，请点击下面按钮开始接受我们的服务。")
        }
    }
}
