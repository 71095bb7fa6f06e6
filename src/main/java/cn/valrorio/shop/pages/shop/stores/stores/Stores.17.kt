package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Shown selected only when current equals code; the caller must pass the new value back in as
 * current for the highlight to move.
 */
@Composable
private fun SexButton(code: String, text: String, current: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 12.dp)
            .clickable {
                // Also fires when this option is already selected, so onChange must tolerate a
                // repeated code.
                onChange(code)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative; the label next to it carries the meaning.
        Image(
            painter = painterResource(id = if (current == code) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(id = if (current == code) R.color.color_454545 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (current == code) FontWeight.Bold else FontWeight.Normal
        )
    }
}
