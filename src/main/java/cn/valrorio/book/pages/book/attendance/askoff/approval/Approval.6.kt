package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import kotlin.text.isBlank

@Composable
private fun AskoffApprovalRemarkEditor(
    value: String,
    onChange: (String) -> Unit
) {
    // The first 15dp of top padding comes before the background, so it stays an unpainted gap. The
    // vertical padding comes after it, so that space is white.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        // The height is recomputed from the current text on every recomposition. The 0.92 width
        // fraction is centred by the parent, leaving 4% at each side.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(value.approvalRemarksHeightDp().dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Scrolling lets text taller than the fixed box height stay reachable instead of being
            // cut off.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                ),
                decorationBox = { innerTextField ->
                    // Placeholder while no remark has been entered
                    if (value.isBlank()) {
                        Text(
                            text = "审批人备注",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = 15.sp
                        )
                    }
                    innerTextField()
                }
            )
        }
    }
}

@Composable
private fun AskoffBottomActions(
    onRefuse: () -> Unit,
    onAgree: () -> Unit
) {
    // The background and border come before the navigation-bar inset, so both extend under the
    // system bar while the buttons stay above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(horizontal = 15.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both buttons use weight 1, so they split the width left after the 15dp spacer equally.
        AskoffActionButton(
            text = "拒绝",
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f),
            onClick = onRefuse
        )
        Spacer(Modifier.width(15.dp))
        AskoffActionButton(
            text = "同意",
            color = colorResource(R.color.color_C40000),
            modifier = Modifier.weight(1f),
            onClick = onAgree
        )
    }
}
