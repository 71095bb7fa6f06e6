package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.msg.R

@Composable
private fun ChatBubbleTail(color: Color, pointsRight: Boolean) {
    Canvas(Modifier.size(8.dp, 20.dp)) {
        val top = 7.dp.toPx()
        val bottom = 17.dp.toPx()
        // The tip sits at 12dp, halfway between the 7dp and 17dp base ends, inside the 20dp-tall
        // canvas.
        val middle = (top + bottom) / 2f
        val path = Path()
        // The base lies on one edge and the tip on the opposite one, so pointsRight puts the tip
        // at the right edge.
        if (pointsRight) {
            path.moveTo(0f, top)
            path.lineTo(size.width, middle)
            path.lineTo(0f, bottom)
        } else {
            path.moveTo(size.width, top)
            path.lineTo(0f, middle)
            path.lineTo(size.width, bottom)
        }
        path.close()
        drawPath(path, color)
    }
}

@Composable
private fun VoiceIcon(playing: Boolean, modifier: Modifier = Modifier) {
    // Both branches size the icon to 15dp, so switching between the animated and still icon keeps
    // its size.
    if (playing) {
        GifResourceImage(R.drawable.chat_voice_play, modifier.size(15.dp))
    } else {
        Image(
            painter = painterResource(R.drawable.chat_voice),
            contentDescription = null,
            modifier = modifier.size(15.dp),
        )
    }
}
