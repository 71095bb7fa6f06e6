/*
 * Draws a top navigation bar: a 44dp strip below the status-bar inset with a centered one-line
 * title, an optional back button on the left, either a custom composable or text on the right, and
 * an optional divider underneath. Colors left as Color.Unspecified fall back to color resources.
 * Back-button taps, and system back when confirmation is on and the back button is shown, go
 * through handleBackClick. That function either calls onBackClick at once or opens a save /
 * don't-save modal through Uni.showModal. A remembered flag stops a second modal from opening, and
 * the modal's result runs the latest callbacks held by rememberUpdatedState.
 */
package cn.valrorio.common.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.utils.Uni

/**
 * Kept at top level so every recomposition passes the same set instance as tightSides for the
 * right-side press effect.
 */
private val NavBarRightTightSides = setOf(PressSide.Left)

@Composable
fun NavBar(
    title: String = "",
    showBack: Boolean = true,
    showBottomBorder: Boolean = false,
    navBackgroundColor: Color = Color.Unspecified,
    titleColor: Color = Color.Unspecified,
    backIconColor: Color = Color.Unspecified,
    rightText: String = "",
    rightTextColor: Color = Color.Unspecified,
    rightTextFontSize: Int = 16,
    rightTextFontWeight: FontWeight = FontWeight.Bold,
    rightTextStartPadding: Dp = 0.dp,
    rightTextEndPadding: Dp = 10.dp,
    onBackClick: (() -> Unit)? = null,
    onRightClick: (() -> Unit)? = null,
    rightButton: (@Composable () -> Unit)? = null,
    confirmUnsavedChanges: Boolean = false,
    onSaveUnsavedChanges: (() -> Unit)? = null
) {
    val white = colorResource(R.color.color_FFFFFF)
    // An unspecified background becomes the white resource; any other color, including a
    // transparent one, is used as given.
    val resolvedBackgroundColor = if (navBackgroundColor == Color.Unspecified) white else navBackgroundColor
    val isWhiteBackground = resolvedBackgroundColor == white
    val resolvedTitleColor = if (titleColor == Color.Unspecified) colorResource(R.color.color_333333) else titleColor
    val resolvedBackIconColor = if (backIconColor == Color.Unspecified) colorResource(R.color.color_333333) else backIconColor
    val resolvedRightTextColor = if (rightTextColor == Color.Unspecified) colorResource(R.color.color_111111) else rightTextColor
    // The modal's success callback runs after the dialog closes, possibly after recompositions;
    // reading these delegates then calls the lambdas from the latest composition, not the ones
    // captured when the dialog opened.
    val currentOnBackClick by rememberUpdatedState(onBackClick)
    val currentOnRightClick by rememberUpdatedState(onRightClick)
    val currentOnSaveUnsavedChanges by rememberUpdatedState(onSaveUnsavedChanges)
    // Remembered so the open-dialog guard survives recomposition; it resets only when the modal
    // reports a result.
    var showingUnsavedChangesModal by remember { mutableStateOf(false) }
    // With unsaved-change confirmation, ask before leaving; "save" falls back to the right-button action.
    fun handleBackClick() {
        // Without confirmation a null onBackClick makes the tap do nothing, and BackHandler is
        // disabled, so system back is left to other handlers.
        if (!confirmUnsavedChanges) {
            currentOnBackClick?.invoke()
            return
        }
        // A second back press while the dialog is up must not open another one; the flag is
        // cleared when the dialog reports its result.
        if (showingUnsavedChangesModal) return
        showingUnsavedChangesModal = true
        Uni.showModal(
            content = "需要保存此次修改吗？",
            showCancel = true,
            cancelText = "不保存",
            confirmText = "保存",
            success = { result ->
                showingUnsavedChangesModal = false
                when {
                    // With confirm, onSaveUnsavedChanges wins if set, else onRightClick; if both
                    // are null the dialog just closes. A result that is neither confirm nor cancel
                    // only clears the flag.
                    result.confirm -> (currentOnSaveUnsavedChanges ?: currentOnRightClick)?.invoke()
                    result.cancel -> currentOnBackClick?.invoke()
                }
            }
        )
    }
    // Registered only when both flags are true, so system back is intercepted only when the
    // visible back button would also ask for confirmation.
    BackHandler(enabled = showBack && confirmUnsavedChanges) {
        handleBackClick()
    }

    // background comes before statusBarsPadding, so the bar color also fills the area behind the
    // status bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(resolvedBackgroundColor)
            .statusBarsPadding()
    ) {
        // Box stacks its children, so the title and the button row overlap in the same 44dp area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(resolvedBackgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // The 80dp side padding keeps the centered title clear of the 44dp back button and
            // right content; long titles are cut to one line with an ellipsis.
            Text(
                text = title,
                color = resolvedTitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 80.dp)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showBack) {
                    Box(
                        modifier = Modifier
                                .width(44.dp)
                                .height(44.dp)
                                .pressEffectClickable(
                                    position = PressPosition.Left,
                                    onClick = ::handleBackClick
                                ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            symbol = "\uEAB4",
                            iconSize = 20f,
                            iconColor = resolvedBackIconColor,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The weighted spacer pushes right content to the end edge, whether or not the
                // back button is there.
                Spacer(modifier = Modifier.weight(1f))

                when {
                    // A custom rightButton takes priority, and rightText is then ignored; with
                    // neither, nothing is drawn on the right.
                    rightButton != null -> rightButton()
                    rightText.isNotEmpty() -> {
                        Box(
                                modifier = if (onRightClick != null) {
                                    Modifier
                                        .height(44.dp)
                                        .pressEffectClickable(
                                            position = PressPosition.Right,
                                            tightSides = NavBarRightTightSides,
                                        ) { currentOnRightClick?.invoke() }
                                        .padding(start = rightTextStartPadding, end = rightTextEndPadding)
                                } else {
                                    Modifier
                                        .height(44.dp)
                                        .padding(start = rightTextStartPadding, end = rightTextEndPadding)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = rightText,
                                color = resolvedRightTextColor,
                                fontSize = rightTextFontSize.sp,
                                fontWeight = rightTextFontWeight,
                                textAlign = TextAlign.End,
                                softWrap = false,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }

        // The divider sits below the 44dp box inside the column, so it spans the full bar width.
        if (showBottomBorder) {
            Divider()
        }
    }
}
