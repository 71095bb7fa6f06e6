package cn.valrorio.msg.pages.msg.chat.js

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.msg.R

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item block.
 */
@Composable
fun LazyItemScope.EmojiTitle(){
    // The "表情" header has a 12dp bottom gap and bold 16sp text in the color_000000 resource.
    Text(
        text = "表情",
        modifier = Modifier.padding(bottom = 12.dp),
        color = colorResource(R.color.color_000000),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
