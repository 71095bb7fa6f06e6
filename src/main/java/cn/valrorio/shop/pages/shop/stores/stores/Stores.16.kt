package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

// Name label, nickname field (at most 9 characters) and the gender choices, followed by a divider.
@Composable
private fun NameSexLine(state: AskSellState, onChange: (AskSellState) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "怎么称呼您",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
            )
            Text(
                text = "*",
                modifier = Modifier.padding(start = 3.dp),
                color = Color(0xFFC40000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        val textStyle = TextStyle(
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.Start
        )
        val keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Done,
        )
        // The field shows state.nickname and changes only through onChange, so the caller must
        // store the new state for typing to appear. Input is cut to its first 9 characters:
        // pasting 12 characters keeps 9 rather than being rejected.
        BasicTextField(
            value = state.nickname,
            onValueChange = { onChange(state.copy(nickname = it.take(9))) },
            modifier = Modifier
                .padding(start = 10.dp)
                .width(95.dp),
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { innerTextField ->
                if (state.nickname.isBlank()) {
                    // The hint appears while the nickname is empty or only whitespace, and is
                    // drawn under the inner text field in the same box.
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(15f).sp,
                        textAlign = TextAlign.Start,
                    )
                }
                innerTextField()
            }
        )

        // This spacer takes all leftover width, so the gender buttons sit at the right end of the
        // row.
        Spacer(modifier = Modifier.weight(1f))

        // Each button replaces only sex in a copy of the state, leaving the nickname unchanged.
        SexButton("男", "先生", state.sex) { onChange(state.copy(sex = it)) }
        SexButton("女", "女士", state.sex) { onChange(state.copy(sex = it)) }
    }
    // The divider sits outside the padded row, so the 15dp side padding does not apply to it.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
