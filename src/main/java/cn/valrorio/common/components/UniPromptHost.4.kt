package cn.valrorio.common.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniModalContentAlign
import cn.valrorio.common.utils.UniModalData
import cn.valrorio.common.utils.UniModalStyle
import cn.valrorio.common.utils.UniShowModalResult

// Modal card over a dimmed backdrop: fades/scales in, animates out on dismiss and then
// reports the pending result to Uni.finishModal.
@Composable
private fun UniModalView(data: UniModalData) {
    // alarmStyle overrides style. An alarm modal is never treated as default, whatever data.style
    // holds.
    val defaultStyle = !data.alarmStyle && data.style == UniModalStyle.Default
    val cardBg = colorResource(R.color.color_FFFFFF)
    val headerBg = colorResource(
        if (defaultStyle || data.alarmStyle) R.color.color_DCDCDC else R.color.color_F0F0F0
    )
    val titleColor = colorResource(R.color.color_272727)
    val alarmTitleColor = colorResource(R.color.color_272727)
    val contentColor = colorResource(R.color.color_272727)
    // Caller-supplied button colours take precedence, and the defaults apply only when they are
    // null.
    val cancelColor = data.cancelColor ?: colorResource(R.color.color_606060)
    val confirmColor = data.confirmColor ?: Color(0xFFC40000)
    val inputBorderColor = colorResource(R.color.color_DCDCDC)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    val alarmContentBg = colorResource(R.color.color_F0F0F0)
    val alarmContentTextColor = colorResource(R.color.color_8B8B8B)
    val headerHeight = if (data.style == UniModalStyle.VipUpgradeSuccess) 36f else 40f
    // The action row is 48 dp for the default style and 52 dp for every other style.
    val actionHeight = if (defaultStyle) 48f else 52f

    var inputText by remember(data) {
        // The input starts with content only when content differs from the placeholder. This keeps
        // placeholder text from being returned as if the user had typed it.
        mutableStateOf(if (data.editable && data.placeholderText != data.content) data.content else "")
    }
    var isDismissing by remember(data) { mutableStateOf(false) }
    var pendingResult by remember(data) { mutableStateOf<UniShowModalResult?>(null) }
    // Keyed on onResult, not on data. A new data carrying the same callback keeps the current
    // progress and does not replay the entrance.
    val progress = remember(data.onResult) { Animatable(0f) }

    fun dismiss(result: UniShowModalResult) {
        // The first dismissal wins: later taps, the close request or the mask cannot replace the
        // result, so Uni.finishModal receives exactly one result per shown modal.
        if (isDismissing) return
        isDismissing = true
        pendingResult = result
    }

    // Progress drives three values. At progress 0.5 the backdrop alpha is 0.275, the scale is 0.97
    // and the card alpha is 0.5. At 1 they are 0.55, 1.0 and 1.0.
    val backdropAlpha = 0.55f * progress.value
    val contentScale = 0.94f + progress.value * 0.06f
    val contentAlpha = progress.value

    val contentTextAlign = when (data.contentAlign) {
        UniModalContentAlign.Start -> TextAlign.Start
        UniModalContentAlign.Center -> TextAlign.Center
        UniModalContentAlign.End -> TextAlign.End
    }

    // Each new onResult restarts the entrance from 0 to 1 over 280 ms, even if a previous
    // animation was mid-flight.
    LaunchedEffect(data.onResult) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(280))
    }

    // Runs when isDismissing flips to true. The card animates out over 220 ms before the result is
    // reported, so the caller only hears back once the exit has finished. pendingResult is set in
    // the same call that sets isDismissing, so it is already present here.
    LaunchedEffect(isDismissing) {
        if (!isDismissing) return@LaunchedEffect
        progress.animateTo(0f, tween(220))
        pendingResult?.let(Uni::finishModal)
    }

    // A closeRequestId of 0 or less means no close was requested. Each new positive id dismisses
    // the modal as a cancel. Because of the dismiss guard, it has no effect if the modal is
    // already closing.
    LaunchedEffect(data.closeRequestId) {
        if (data.closeRequestId > 0L) {
            dismiss(UniShowModalResult(cancel = true, cancelText = "cancel"))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backdropAlpha))
            .clickable {
                // Outside taps are ignored unless maskClosable is set. In alarm style the result
                // is neither confirm nor cancel and has a null cancelText. Otherwise it reports as
                // a cancel.
                if (data.maskClosable) {
                    dismiss(
                        UniShowModalResult(
                            confirm = false,
                            cancel = !data.alarmStyle,
                            cancelText = if (data.alarmStyle) null else "cancel"
                        )
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = (if (data.style == UniModalStyle.VipUpgradeSuccess)
                Modifier.fillMaxWidth(0.8f)
            else
                Modifier.padding(horizontal = 28.dp).widthIn(max = 380.dp))
                .graphicsLayer {
                    scaleX = contentScale
                    scaleY = contentScale
                    alpha = contentAlpha
                }
                .clip(RoundedCornerShape(if (data.style == UniModalStyle.VipUpgradeSuccess) 20.dp else 14.dp))
                .background(cardBg)
                .clickable(enabled = false) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (data.style == UniModalStyle.VipUpgradeSuccess) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 30.dp, bottom = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(modifier = Modifier.size(74.dp), contentAlignment = Alignment.Center) {
                        // A resource id of 0 means no hero image. The 74 dp box is still laid out,
                        // so the spacing stays the same with or without one.
                        if (data.heroImageResId != 0) {
                            Image(painter = painterResource(data.heroImageResId), contentDescription = null, modifier = Modifier.fillMaxSize())
                        }
                    }
                    Text(
                        text = data.heroText,
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = Color(0xFFC59339),
                        fontSize = getDisplayService().getFontSize(21f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = data.title,
                        modifier = Modifier.padding(top = 24.dp),
                        color = titleColor,
                        fontSize = getDisplayService().getFontSize(21f).sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            } else if (data.title.isNotEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().height(headerHeight.dp).background(headerBg), contentAlignment = Alignment.TopStart) {
                    // The 52 dp side padding keeps the centred title clear of the close button,
                    // which is aligned to the end of the same header box.
                    Row(
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = 52.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = data.title,
                            color = alarmTitleColor,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            lineHeight = getDisplayService().getFontSize(19f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (data.showClose) {
                        UniPromptHeaderCloseButton(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            height = headerHeight,
                            fontWeight = if (data.alarmStyle || defaultStyle) FontWeight.Bold else FontWeight.Normal,
                            onClick = {
                                dismiss(UniShowModalResult(confirm = false, cancel = true, cancelText = "cancel"))
                            }
                        )
                    }
                }
            } else {
                if (data.showClose) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        Text(
                            text = "×",
                            modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 14.dp).clickable {
                                dismiss(UniShowModalResult(confirm = false, cancel = true, cancelText = "cancel"))
                            },
                            color = titleColor,
                            fontSize = getDisplayService().getFontSize(28f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            if (data.subtitle.isNotEmpty()) {
                if (data.alarmStyle) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(35.dp)
                            .background(alarmContentBg)
                            .padding(horizontal = 15.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = data.subtitle,
                            color = alarmContentTextColor,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = getDisplayService().getFontSize(19f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else {
                    Text(
                        text = data.subtitle,
                        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp),
                        color = alarmContentTextColor,
                        fontSize = getDisplayService().getFontSize(17f).sp,
                        textAlign = TextAlign.Start,
                        lineHeight = getDisplayService().getFontSize(21f).sp
                    )
                }
            }

            // An editable modal shows the input in place of content, even when content is
            // non-empty.
            if (data.editable) {
                UniModalInput(
                    value = inputText,
                    onValueChange = {
                        inputText = it
                        data.onInputChange?.invoke(it)
                    },
                    placeholder = data.placeholderText,
                    keyboardType = data.keyboardType,
                    autoGrow = data.inputAutoGrow,
                    autoFocus = data.inputAutoFocus,
                    containerColor = alarmContentBg,
                    borderColor = inputBorderColor,
                    textColor = contentColor,
                    placeholderColor = alarmContentTextColor
                )
            } else if (data.content.isNotEmpty()) {
                if (defaultStyle) {
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).padding(horizontal = 15.dp, vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = data.content, modifier = Modifier.fillMaxWidth(), color = contentColor, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center, lineHeight = getDisplayService().getFontSize(22f).sp)
                    }
                } else if (data.alarmStyle) {
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).padding(horizontal = 15.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = data.content, modifier = Modifier.fillMaxWidth(), color = contentColor, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center, lineHeight = getDisplayService().getFontSize(22f).sp)
                    }
                } else {
                    // contentAlign applies only in this branch. The default and alarm layouts
                    // always centre their content.
                    Text(text = data.content, modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 22.dp), color = contentColor, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Normal, textAlign = contentTextAlign, lineHeight = getDisplayService().getFontSize(21f).sp)
                }
            } else if (!defaultStyle) {
                Spacer(Modifier.height(20.dp))
            }

            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (data.showCancel) {
                    UniModalActionText(
                        text = data.cancelText,
                        color = cancelColor,
                        modifier = Modifier.weight(1f),
                        height = actionHeight,
                        onClick = {
                            val content = if (data.editable) inputText else null
                            dismiss(UniShowModalResult(confirm = false, cancel = true, content = content, cancelText = "cancel"))
                        }
                    )
                    // min and max are both 0.5 dp, which pins the divider to that width inside the
                    // weighted row.
                    Box(modifier = Modifier.height(actionHeight.dp).widthIn(min = 0.5.dp, max = 0.5.dp).background(dividerColor))
                }
                UniModalActionText(
                    text = data.confirmText,
                    color = confirmColor,
                    modifier = Modifier.weight(1f),
                    height = actionHeight,
                    fontWeight = if (data.style == UniModalStyle.VipUpgradeSuccess) FontWeight.Bold else FontWeight.Normal,
                    onClick = {
                        val content = if (data.editable) inputText else null
                        dismiss(UniShowModalResult(confirm = true, content = content))
                    }
                )
            }
        }
    }
}
