package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Decoration of the login input field: shows the hint while the value is empty.
@Composable
private fun LoginInputRowInnerTextField(
    value: String,
    hint: String,
    hintColor: Color,
    innerTextField: @Composable () -> Unit
) {
    Box(contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) {
            Text(text = hint, color = hintColor, fontSize = 14.sp)
        }
        // The input is placed after the hint, so typed text and cursor draw above it. The hint
        // disappears once the value is non-empty.
        innerTextField()
    }
}

@Composable
private fun LoginLine(dividerColor: Color) {
    // The 0.86 width fraction matches LoginButton's width, so the divider lines up with the
    // button.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth(fraction = 0.86f)
            .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 10.dp),
        thickness = 0.5.dp,
        color = dividerColor
    )
}

@Composable
private fun LoginButton(
    isLoading: Boolean,
    fontSize: Float,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(fraction = 0.86f)
            .padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 0.dp)
            .background(
                color = Color(0xFFC40000).copy(alpha = if (isLoading) 0.5f else 1f),
                shape = RoundedCornerShape(25.dp)
            )
            .clickable(enabled = !isLoading, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(start = 0.dp, top = 13.dp, end = 0.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                // The spacer appears only with the spinner, so the label stays centered when idle.
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = "登录",
                color = Color.White,
                fontSize = fontSize.sp
            )
        }
    }
}
