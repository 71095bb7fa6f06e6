/*
 * Holds composable lambdas for the chat screen: a wrapper that places a text field's inner field,
 * a white "发送" (Chinese for "Send") label, and a 20 dp delete icon. They are defined once as
 * top-level values, so callers pass the same lambda instances on every recomposition instead of
 * creating new ones.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R

/**
 * Fills the space the decoration box gives it and puts the field at the start edge, centred
 * vertically.
 */
internal val boxedTextField: @Composable ((@Composable () -> Unit) -> Unit) = { innerTextField ->
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        innerTextField()
    }
}

internal val sendText: @Composable (() -> Unit) = {
    Text(
        text = "发送",
        color = Color.White,
        fontSize = getDisplayService().getFontSize(13f).sp,
        textAlign = TextAlign.Center
    )
}

internal val deleteIcon: @Composable (() -> Unit) = {
    Image(
        painter = painterResource(R.drawable.chat_del),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        contentScale = ContentScale.Fit
    )
}
