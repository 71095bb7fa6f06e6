package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

@Composable
private fun PhoneWxToggleLine(
    state: AskSellState,
    onChange: (AskSellState) -> Unit,
) {
    // Keyed on state because the lambda copies the captured state; a stale key would rebuild from
    // old field values. For example, "+86 138-0013-8000" filters to "8613800138000" and is cut to
    // "86138001380".
    val onPhoneChange = remember(state, onChange) {
        { v: String ->
            // 手机号仅允许数字，最多 11 位
            val digits = v.filter { it.isDigit() }
            onChange(state.copy(phone = digits.take(11)))
        }
    }
    // The trailing Unit makes this a () -> Unit for clickable. It is keyed on state so that each
    // toggle flips the current hadWx value.
    val onToggleWx = remember(state, onChange) {
        { onChange(state.copy(hadWx = !state.hadWx)); Unit }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "您的手机号",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            Text(
                text = "*",
                modifier = Modifier.padding(start = 3.dp),
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
            )
        }

        BasicTextField(
            value = state.phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.padding(start = 10.dp).width(100.dp),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Start,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            decorationBox = { inner ->
                if (state.phone.isBlank()) {
                    // The placeholder only shows while phone is blank, and inner() is still called
                    // after it so the cursor and typed text keep rendering.
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.Start,
                    )
                }
                inner()
            },
        )

        // The weight takes the leftover width, pushing the WeChat toggle to the end edge.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier.padding(start = 12.dp).clickable(onClick = onToggleWx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the adjacent text labels the toggle.
            Image(
                painter = painterResource(
                    id = if (state.hadWx) R.drawable.toggle_check else R.drawable.toggle_bg,
                ),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
            Text(
                text = "给微信号",
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(
                    id = if (state.hadWx) R.color.color_454545 else R.color.color_A9A9A9,
                ),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (state.hadWx) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }

    // This is emitted after the Row, so it only sits below it when the caller places this
    // composable in a vertical layout.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC),
    )
}
