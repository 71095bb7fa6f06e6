/*
 * Shows the audio_play drawable as a fixed 25 dp image.
 */
package cn.valrorio.user.pages.user.setting.audio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.user.R

@Composable
fun AudioPlayIcon() {
    // A null contentDescription marks the image as decorative, so accessibility services skip it
    // and it gets no spoken label.
    Image(
        painter = painterResource(R.drawable.audio_play),
        contentDescription = null,
        modifier = Modifier.size(25.dp)
    )
}
