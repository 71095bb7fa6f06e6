package cn.valrorio.common.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.UniCenterActionDialogData
import kotlinx.coroutines.launch

// Centred action dialog: a dimmed backdrop with a card holding a header,
// the content text and one row per action item.
@Composable
private fun UniCenterActionDialogView(dialog: UniCenterActionDialogData) {
    val cardColor = colorResource(R.color.color_FFFFFF)
    val headerColor = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_272727)
    val contentColor = colorResource(R.color.color_606060)
    val itemColor = dialog.itemColor ?: colorResource(R.color.color_272727)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    val scope = rememberCoroutineScope()
    // Keyed on the dialog so a newly shown dialog starts with the flag cleared. The flag lets only
    // the first tap start the exit animation and report a result.
    val closing = remember(dialog) { mutableStateOf(false) }
    // A fresh Animatable per dialog. Its value drives the backdrop dimming, the card fade and the
    // card scale.
    val progress = remember(dialog) { Animatable(0f) }

    // Entry animation, restarted whenever a new dialog is shown
    LaunchedEffect(dialog) {
        // Snap to 0 before animating, so a replaced dialog replays the full 260 ms entry instead
        // of starting from wherever the old value was.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(260))
    }

    // The backdrop alpha follows progress from 0 to 0.4. For example, at progress 0.5 it is 0.2.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = progress.value * 0.4f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .widthIn(max = 380.dp)
                .graphicsLayer {
                    alpha = progress.value
                    // The scale grows from 0.9 to 1.0 with progress. For example, progress 0.5
                    // gives 0.95.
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
                // Equal padding on both sides keeps the title centred and leaves room at the end
                // for the close button.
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
                if (dialog.showClose) {
                    UniPromptHeaderCloseButton(
                        Modifier.align(Alignment.CenterEnd),
                        40f,
                        FontWeight.Bold
                    ) {
                        // Ignores taps while an exit is already running, so finish is never called
                        // twice.
                        if (!closing.value) {
                            closing.value = true
                            scope.launch {
                                progress.animateTo(0f, tween(200))
                                // Runs only after the 200 ms exit animation completes. The close
                                // button reports -1 so it cannot be mistaken for an item index.
                                finishCenterActionDialog(-1)
                            }
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The area has a fixed height, so content is capped at two lines and cut off with
                // an ellipsis.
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
            // Each item is preceded by a divider, so the first one is separated from the content.
            // With an empty list the card ends after the content.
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
                                    // Reports the zero-based position of the tapped item.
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
