package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Padding is applied before background, so the 0.5dp line starts 15dp in and the strip before it
 * stays transparent.
 */
@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .padding(start = 15.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

@Composable
private fun SectionGap() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun PasswordMask(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // This is remembered so the same source survives recomposition. It is paired with indication =
    // null so the swallowing click shows no ripple.
    val noRippleInteractionSource = remember { MutableInteractionSource() }
    // The mask fills the screen, so any tap outside the dialog calls onDismiss and never reaches
    // the content below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_keyboard_mask))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Clip comes before background so the white fill gets rounded corners, and padding comes
        // last so the 15dp sits inside the white area and inside the tap-swallowing region. The
        // -24dp offset lifts the dialog slightly above centre.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .offset(y = (-24).dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF))
                // Swallows taps on the dialog so they don't reach the dismissing mask
                .clickable(interactionSource = noRippleInteractionSource, indication = null) {}
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "登录账套独立密码",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )

            // The outer 12dp top padding comes before clip and background, so the gap stays
            // transparent and the grey box alone is 42dp tall (54dp in all).
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(start = 12.dp, end = 12.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder shows only while value is empty. The value is held by
                        // the caller, so it reappears whenever the caller clears it.
                        if (value.isEmpty()) {
                            Text(
                                text = "请输入独立密码",
                                color = colorResource(R.color.color_797979),
                                fontSize = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        // The decoration box must call innerTextField exactly once, or the field
                        // has no editable text. It is drawn after the placeholder, so the cursor
                        // sits on top.
                        innerTextField()
                    }
                }
            )

            // onConfirm fires even when value is empty.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onConfirm),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "验证密码",
                    color = colorResource(R.color.color_keyboard_confirm_text),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
