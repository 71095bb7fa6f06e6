package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

@Composable
private fun wholesaleRemarksInputContent(remarkText: String, innerTextField: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The hint shows only while the text is empty, drawn under the input at the same top-start
        // corner.
        if (remarkText.isEmpty()) {
            Text(
                "备注说明",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        }
        innerTextField()
    }
}

@Composable
private fun SingleBottomButton(bottomSafe: Dp, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered per onClick, so the button keeps the same click lambda across recompositions and
    // only gets a new one when onClick changes.
    val singleBottomButtonOnClickCopy1Action = remember(onClick) { { onClick() } }
    // Safe-area inset adds to the bar height and becomes the bottom padding. With bottomSafe 34dp
    // the bar is 88dp, leaving 48dp for the 42dp button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp + bottomSafe)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(
                start = 15.dp,
                top = 6.dp,
                end = 15.dp,
                bottom = if (bottomSafe > 0.dp) bottomSafe else 10.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = singleBottomButtonOnClickCopy1Action),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
