/*
 * Overlays app-wide prompts on top of a screen's content, driven by one prompt state read from
 * Uni.promptState. UniPromptHost draws a view for each prompt slot that is non-null, and each view
 * runs on its own. The toast closes itself by id once its timer ends. The modal and the centred
 * action dialog both drive an Animatable progress from 0 to 1 to show themselves. On close they
 * animate back to 0 before handing a result to Uni.finishModal or Uni.finishCenterActionDialog.
 * The helpers at the end wrap action-sheet dismissals and centred-dialog results into their result
 * types.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowCenterActionDialogResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.UniToastData
import cn.valrorio.common.utils.UniToastType
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.StrokeCap
import cn.valrorio.common.utils.UniLoadingData
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.utils.UniModalContentAlign
import cn.valrorio.common.utils.UniModalData
import cn.valrorio.common.utils.UniModalStyle
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.utils.UniCenterActionDialogData
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.UniActionSheetData
import androidx.compose.runtime.State
import cn.valrorio.common.utils.UniPromptState
import cn.valrorio.common.utils.UniShowActionSheetResult
import kotlinx.coroutines.CoroutineScope

private const val UNI_PROMPT_HEADER_CLOSE_SIZE: Float = 16f
private const val UNI_PROMPT_HEADER_TITLE_FONT_SIZE: Float = 16f
private const val UNI_PROMPT_HEADER_TITLE_LINE_HEIGHT: Float = 19f

/**
 * Lays the app content out full-screen and stacks each active prompt above it. Later Box children
 * draw on top, so the order of the calls below is the z-order: toast lowest, then loading, modal,
 * action sheet, centred dialog, and the upgrade dialog highest. Several prompts can be visible
 * together when the state has more than one non-null slot.
 */
@Composable
fun UniPromptHost(content: @Composable () -> Unit) {
    // collectAsState with no initial value needs a StateFlow, and every emission recomposes the
    // host so prompts appear or vanish as their slots change.
    val state by Uni.promptState.collectAsState()
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is drawn first so it always stays underneath every prompt.
        content()
        state.toast?.let { UniToastView(it) }
        state.loading?.let { UniLoadingView(it) }
        state.modal?.let { UniModalView(it) }
        state.actionSheet?.let { UniActionSheetView(it) }
        state.centerActionDialog?.let { UniCenterActionDialogView(it) }
        state.upgradeDialog?.let { UpgradeDialogView(it) }
    }
}

// Draws a single toast, either text-only or icon-and-text, and dismisses it once its duration has passed.
@Composable
private fun UniToastView(data: UniToastData) {
    // Keyed on the toast id, so a new toast restarts the timer, while a recomposition of the same
    // toast keeps the running one. A negative duration is clamped to 0, so such a toast is
    // dismissed on the first frame. Passing data.id back tells Uni which toast's timer ran out.
    LaunchedEffect(data.id) {
        delay(data.duration.coerceAtLeast(0L))
        Uni.dismissToast(data.id)
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Text toasts are a single rounded pill of at most two lines. Every other type falls to
        // the boxed icon-and-title layout below.
        if (data.type == UniToastType.Text) {
            Text(
                text = data.title,
                modifier = Modifier
                    .widthIn(max = 240.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        } else {
            Column(
                modifier = Modifier
                    .widthIn(min = 92.dp, max = 240.dp)
                    .heightIn(min = 92.dp, max = 240.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only Success gets the success icon; any other non-Text type shows the fail icon.
                if (data.type == UniToastType.Success) {
                    Image(
                        painter = painterResource(R.drawable.uni_toast_success), contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.uni_toast_fail), contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                Spacer(Modifier.height(5.dp))
                Text(
                    text = data.title,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Loading view: a full-screen backdrop that swallows taps, holding a centered
 * card with a circular spinner and an optional single-line title.
 */
@Composable
private fun UniLoadingView(data: UniLoadingData) {
    // The backdrop is almost fully transparent, but its empty clickable consumes taps, so the
    // content below can't be touched while loading shows.
    Box(
        Modifier.fillMaxSize().background(Color(0x01000000)).clickable {},
        contentAlignment = Alignment.Center
    ) {
        // The card is a fixed 112dp tall and 112 to 160dp wide, so a long title is cut with an
        // ellipsis instead of widening it.
        Column(
            Modifier
                .widthIn(min = 112.dp, max = 160.dp)
                .height(112.dp)
                .background(Color(0xCC1F1F1F), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(54.dp),
                color = Color.White,
                strokeWidth = 4.dp,
                strokeCap = StrokeCap.Round
            )

            // With an empty title only the spinner is drawn, without the 10dp gap.
            if (data.title.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    data.title,
                    Modifier.fillMaxWidth(),
                    Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

// Modal card over a dimmed backdrop: fades/scales in, animates out on dismiss and then
// reports the pending result to Uni.finishModal.
@Composable
private fun UniModalView(data: UniModalData) {
    // defaultStyle holds only for a non-alarm modal whose style is Default. Alarm modals and
    // VipUpgradeSuccess both count as non-default here.
    val defaultStyle = !data.alarmStyle && data.style == UniModalStyle.Default
    val cardBg = colorResource(R.color.color_FFFFFF)
    // Default and alarm modals get the color_DCDCDC header bar; every other style gets
    // color_F0F0F0.
    val headerBg = colorResource(
        if (defaultStyle || data.alarmStyle) R.color.color_DCDCDC else R.color.color_F0F0F0
    )
    val titleColor = colorResource(R.color.color_272727)
    val alarmTitleColor = colorResource(R.color.color_272727)
    val contentColor = colorResource(R.color.color_272727)
    // Caller colours win when they are set. Otherwise cancel uses the color_606060 resource and
    // confirm falls back to a fixed red.
    val cancelColor = data.cancelColor ?: colorResource(R.color.color_606060)
    val confirmColor = data.confirmColor ?: Color(0xFFC40000)
    val inputBorderColor = colorResource(R.color.color_DCDCDC)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    val alarmContentBg = colorResource(R.color.color_F0F0F0)
    val alarmContentTextColor = colorResource(R.color.color_8B8B8B)
    // VipUpgradeSuccess uses a 36dp header and the rest 40dp. Only default-style modals get 48dp
    // buttons; the others get 52dp.
    val headerHeight = if (data.style == UniModalStyle.VipUpgradeSuccess) 36f else 40f
    val actionHeight = if (defaultStyle) 48f else 52f

    // An editable modal starts with its content as the input value, unless the content equals the
    // placeholder. For example, placeholder "Name" with content "Name" starts empty, so the
    // placeholder shows instead. remember(data) resets the text whenever a different UniModalData
    // arrives.
    var inputText by remember(data) {
        mutableStateOf(if (data.editable && data.placeholderText != data.content) data.content else "")
    }
    // Keyed on data, so a new modal starts with no dismissal in progress and no pending result.
    var isDismissing by remember(data) { mutableStateOf(false) }
    var pendingResult by remember(data) { mutableStateOf<UniShowModalResult?>(null) }
    // Keyed on data.onResult, so a modal with a new callback gets a fresh Animatable starting at
    // 0.
    val progress = remember(data.onResult) { Animatable(0f) }

    // Only the first dismissal counts. Taps on the backdrop, close or buttons during the exit
    // animation are ignored, so exactly one result reaches Uni.finishModal.
    fun dismiss(result: UniShowModalResult) {
        if (isDismissing) return
        isDismissing = true
        pendingResult = result
    }

    // All three values follow progress. At 0.5 the backdrop alpha is 0.275, the scale 0.97 and the
    // card alpha 0.5; at 1 they are 0.55, 1.0 and 1.0.
    val backdropAlpha = 0.55f * progress.value
    val contentScale = 0.94f + progress.value * 0.06f
    val contentAlpha = progress.value

    val contentTextAlign = when (data.contentAlign) {
        UniModalContentAlign.Start -> TextAlign.Start
        UniModalContentAlign.Center -> TextAlign.Center
        UniModalContentAlign.End -> TextAlign.End
    }

    // Snapping to 0 first makes a newly shown modal always fade and scale in over 280ms, even if
    // the Animatable was left mid-animation.
    LaunchedEffect(data.onResult) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(280))
    }

    // This runs when isDismissing flips. The initial false run returns at once. After the 220ms
    // exit animation ends, the stored result goes to Uni.finishModal, so the result is only
    // reported once the card has disappeared.
    LaunchedEffect(isDismissing) {
        if (!isDismissing) return@LaunchedEffect
        progress.animateTo(0f, tween(220))
        pendingResult?.let(Uni::finishModal)
    }

    // Lets outside code close the modal by changing closeRequestId. Any positive value dismisses
    // it as a cancel; 0 or a negative id does nothing. Each new id value runs the effect again.
    LaunchedEffect(data.closeRequestId) {
        if (data.closeRequestId > 0L) {
            dismiss(UniShowModalResult(cancel = true, action = "cancel"))
        }
    }

    // The dimmed backdrop dismisses the modal only when maskClosable is set. An alarm modal then
    // reports cancel=false with an empty action; any other reports cancel=true with action
    // "cancel".
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backdropAlpha))
            .clickable {
                if (data.maskClosable) {
                    dismiss(
                        UniShowModalResult(
                            confirm = false,
                            cancel = !data.alarmStyle,
                            action = if (data.alarmStyle) "" else "cancel"
                        )
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // VipUpgradeSuccess takes 80% of the width. Other styles keep 28dp side margins and at
        // most 380dp. The card's clickable has no ripple and no handler; it swallows taps so they
        // never reach the backdrop's dismissal.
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
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top of the card has three forms: the VIP hero block, a coloured title bar when
            // there is a title, or else just a bare close mark.
            if (data.style == UniModalStyle.VipUpgradeSuccess) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 30.dp, bottom = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(modifier = Modifier.size(74.dp), contentAlignment = Alignment.Center) {
                        // A heroImageResId of 0 draws no image, but the 74dp box still keeps its
                        // space.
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
                    // The 52dp side padding keeps a centred title clear of the close button that
                    // sits at the end of the bar.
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
                    // The close button is sized to the header height and dismisses as a cancel. It
                    // is bold for alarm and default styles.
                    if (data.showClose) {
                        UniPromptHeaderCloseButton(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            containerSize = headerHeight,
                            fontWeight = if (data.alarmStyle || defaultStyle) FontWeight.Bold else FontWeight.Normal,
                            onClick = {
                                dismiss(UniShowModalResult(confirm = false, cancel = true, action = "cancel"))
                            }
                        )
                    }
                }
            } else {
                // With no title, the close control is a plain "×" at the top-right, and its
                // dismissal result is the same as the header button's.
                if (data.showClose) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        Text(
                            text = "×",
                            modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 14.dp).clickable {
                                dismiss(UniShowModalResult(confirm = false, cancel = true, action = "cancel"))
                            },
                            color = titleColor,
                            fontSize = getDisplayService().getFontSize(28f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // An alarm subtitle sits in a 35dp grey strip on one line. Any other subtitle wraps as
            // left-aligned text.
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

            // An editable modal shows the input instead of the content text. Every edit updates
            // inputText, which the buttons read later, and also goes to onInputChange when it is
            // set.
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
                    inputBg = alarmContentBg,
                    borderColor = inputBorderColor,
                    textColor = contentColor,
                    placeholderColor = alarmContentTextColor
                )
            } else if (data.content.isNotEmpty()) {
                // Default and alarm content is centred in a box at least 100dp tall. Other styles
                // use the caller's contentAlign. A non-default modal with no content gets a 20dp
                // spacer so the buttons don't touch the header.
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
                    Text(text = data.content, modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 22.dp), color = contentColor, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Normal, textAlign = contentTextAlign, lineHeight = getDisplayService().getFontSize(21f).sp)
                }
            } else if (!defaultStyle) {
                Spacer(Modifier.height(20.dp))
            }

            // The hairline divider separates the body from the button row.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The cancel button and its vertical divider appear only with showCancel; without
                // it, confirm fills the whole row. The typed text is returned only for editable
                // modals, and is an empty string otherwise.
                if (data.showCancel) {
                    UniModalActionText(
                        text = data.cancelText,
                        color = cancelColor,
                        modifier = Modifier.weight(1f),
                        buttonHeight = actionHeight,
                        onClick = {
                            val content = if (data.editable) inputText else null
                            dismiss(UniShowModalResult(confirm = false, cancel = true, content = content.orEmpty(), action = "cancel"))
                        }
                    )
                    // Setting the minimum and maximum both to 0.5dp pins the divider's width
                    // inside the Row.
                    Box(modifier = Modifier.height(actionHeight.dp).widthIn(min = 0.5.dp, max = 0.5.dp).background(dividerColor))
                }
                // Confirm is always shown. Its result carries confirm=true and, for editable
                // modals, the current input text.
                UniModalActionText(
                    text = data.confirmText,
                    color = confirmColor,
                    modifier = Modifier.weight(1f),
                    buttonHeight = actionHeight,
                    fontWeight = if (data.style == UniModalStyle.VipUpgradeSuccess) FontWeight.Bold else FontWeight.Normal,
                    onClick = {
                        val content = if (data.editable) inputText else null
                        dismiss(UniShowModalResult(confirm = true, content = content.orEmpty()))
                    }
                )
            }
        }
    }
}

/**
 * Draws the modal's text field. With autoGrow it wraps up to 6 lines and grows from 42 to 138dp;
 * without it, it stays single-line at 42dp. The outer 20/18dp padding sits outside the rounded
 * background and the inner 12/10dp padding inside it, because padding applies in modifier order.
 */
@Composable
private fun UniModalInput(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  keyboardType: KeyboardType,
  autoGrow: Boolean,
  autoFocus: Boolean,
  inputBg: Color,
  borderColor: Color,
  textColor: Color,
  placeholderColor: Color
) {
  val focusRequester = remember { FocusRequester() }
  val keyboardController = LocalSoftwareKeyboardController.current

  // Request focus and show keyboard after a short delay so the layout is in place.
  // requestFocus() may throw when the focus system isn't ready; a failure counts as not focused.
  LaunchedEffect(autoFocus) {
    if (!autoFocus) return@LaunchedEffect
    delay(100)
    val focused = runCatching {
      focusRequester.requestFocus()
    }.getOrDefault(false)
    // The keyboard controller can be null, and the keyboard is only asked to show when focus was
    // actually gained.
    if (focused) keyboardController?.show()
  }

  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier
      .fillMaxWidth()
      .focusRequester(focusRequester)
      .padding(horizontal = 20.dp, vertical = 18.dp)
      .then(
        if (autoGrow) {
          Modifier.heightIn(min = 42.dp, max = 138.dp)
        } else {
          Modifier.height(42.dp)
        }
      )
      .background(inputBg, RoundedCornerShape(8.dp))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    textStyle = TextStyle(
      color = textColor,
      fontSize = getDisplayService().getFontSize(16f).sp,
      lineHeight = getDisplayService().getFontSize(22f).sp
    ),
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    singleLine = !autoGrow,
    maxLines = if (autoGrow) 6 else 1,
    decorationBox = { innerTextField ->
      Box(contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn under the text field in the same Box and vanishes as soon as a
        // character is typed.
        if (value.isEmpty()) {
          Text(
            placeholder,
            color = placeholderColor,
            fontSize = getDisplayService().getFontSize(15f).sp
          )
        }
        innerTextField()
      }
    }
  )
}

// Modal input field that shows a single-line placeholder while the value is empty.
@Composable
private fun UniModalInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    placeholderColor: Color,
) {
    // No modifier, keyboard options or line limits are passed, so BasicTextField's defaults apply
    // to this variant.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(16.0F).sp,
                        lineHeight = getDisplayService().getFontSize(22.0F).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                innerTextField()
            }
        },
    )
}

// Clickable, centered action label used in modal button rows.
@Composable
private fun UniModalActionText(
    text: String,
    color: Color,
    modifier: Modifier,
    buttonHeight: Float = 52.0F,
    fontWeight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so a Row's weight(1f) splits the width equally between
    // cancel and confirm. The whole button area of buttonHeight is the tap target.
    Box(
        modifier = modifier
            .height(buttonHeight.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(16.0F).sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
        )
    }
}

// Centred action dialog: a dimmed backdrop with a card holding a header,
// the content text and one row per action item.
@Composable
private fun UniCenterActionDialogView(dialog: UniCenterActionDialogData) {
    // Caller item colour wins; otherwise items use color_272727.
    val cardColor = colorResource(R.color.color_FFFFFF)
    val headerColor = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_272727)
    val contentColor = colorResource(R.color.color_606060)
    val itemColor = dialog.itemColor ?: colorResource(R.color.color_272727)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    // The scope lets the click handlers run the exit animation before reporting the result.
    val scope = rememberCoroutineScope()
    // Shared by the close button and every item, so the first tap of any of them wins and later
    // taps are ignored.
    val closing = remember(dialog) { mutableStateOf(false) }
    // Keyed on the dialog, so each new dialog gets a fresh Animatable at 0.
    val progress = remember(dialog) { Animatable(0f) }

    // Entry animation, restarted whenever a new dialog is shown
    LaunchedEffect(dialog) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(260))
    }

    // The backdrop darkens to 40% black as progress reaches 1. Its clickable is disabled, so
    // tapping outside the card never closes this dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = progress.value * 0.4f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        // The card takes 88% of the width, capped at 380dp, and scales from 0.9 to 1.0. At
        // progress 0.5 it is drawn at 0.95 scale and 0.5 alpha.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .widthIn(max = 380.dp)
                .graphicsLayer {
                    alpha = progress.value
                    scaleX = 0.9f + 0.1f * progress.value
                    scaleY = 0.9f + 0.1f * progress.value
                }
                .clip(RoundedCornerShape(12.dp))
                .background(cardColor)
                .clickable(enabled = false) {}
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(headerColor)
            ) {
                Text(
                    text = dialog.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(horizontal = 52.dp),
                    color = titleColor,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(19f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The close button gets the 40dp header height and bold weight. Its tap animates
                // out over 200ms and then reports index -1.
                if (dialog.showClose) {
                    UniPromptHeaderCloseButton(
                        Modifier.align(Alignment.CenterEnd),
                        40f,
                        FontWeight.Bold
                    ) {
                        if (!closing.value) {
                            closing.value = true
                            scope.launch {
                                progress.animateTo(0f, tween(200))
                                finishCenterActionDialog(-1)
                            }
                        }
                    }
                }
            }
            // The content box is a fixed 78dp tall, so text longer than two lines is cut with an
            // ellipsis.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = dialog.content,
                    color = contentColor,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(21f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Each item is preceded by a hairline divider. A tap animates the dialog out, then
            // reports that item's position in itemList.
            dialog.itemList.forEachIndexed { index, item ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(dividerColor)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(47.dp)
                        .clickable {
                            if (!closing.value) {
                                closing.value = true
                                scope.launch {
                                    progress.animateTo(0f, tween(200))
                                    finishCenterActionDialog(index)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item,
                        color = itemColor,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = getDisplayService().getFontSize(19f).sp
                    )
                }
            }
        }
    }
}

// Small helpers behind the prompt host's action sheet and modal dialogs: dismissing the sheet
// with a chosen index or a cancel result, reading the prompt state, and writing modal values.
internal fun dismissActionSheetItem(
    index: Int,
    scope: CoroutineScope,
    visibleState: MutableState<Boolean>,
    shortcutState: MutableState<Boolean>,
) {
    // Wraps the chosen index in UniShowActionSheetResult and passes the scope and both state
    // holders through unchanged.
    uniActionSheetViewDismiss(
        scope,
        visibleState,
        shortcutState,
        UniShowActionSheetResult(index),
    )
}

/**
 * Takes the same path as dismissActionSheetItem, but with a fixed result instead of a chosen
 * index.
 */
internal fun dismissActionSheetCancel(
    scope: CoroutineScope,
    visibleState: MutableState<Boolean>,
    shortcutState: MutableState<Boolean>,
) {
    // -1 marks a dismissal without a chosen item
    uniActionSheetViewDismiss(
        scope,
        visibleState,
        shortcutState,
        UniShowActionSheetResult(-1),
    )
}

/**
 * Reads the current snapshot value of the prompt state.
 */
private fun promptState(state: State<UniPromptState>): UniPromptState = state.value

/**
 * Any negative index reports action "close", and 0 or above reports "select", with tapIndex set to
 * the index. For example, -1 gives close and 2 gives select with tapIndex 2.
 */
private fun finishCenterActionDialog(index: Int) {
    Uni.finishCenterActionDialog(UniShowCenterActionDialogResult(tapIndex = index, action = if (index < 0) "close" else "select"))
}

/**
 * Replaces the held input text with the given value.
 */
private fun setInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Replaces the held modal result with the given one.
 */
private fun setResult(state: MutableState<UniShowModalResult>, result: UniShowModalResult) {
    state.value = result
}

/**
 * Returns the index unchanged.
 */
internal fun itemIndex(index: Int): Int = index

/**
 * Returns the index unchanged.
 */
internal fun resultIndex(index: Int): Int = index
