package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.UniLoadingData

/**
 * Loading view: a full-screen backdrop that swallows taps, holding a centered
 * card with a circular spinner and an optional single-line title.
 */
@Composable
private fun UniLoadingView(data: UniLoadingData) {
    // Alpha 0x01 keeps the backdrop practically invisible, while the empty clickable consumes taps
    // so content underneath cannot be pressed during loading.
    Box(
        Modifier.fillMaxSize().background(Color(0x01000000)).clickable {},
        contentAlignment = Alignment.Center
    ) {
        // Width is never below the fixed 112dp height, so the card is at least square. Long titles
        // can widen it only up to 160dp.
        Column(
            Modifier
                .widthIn(min = 112.dp, max = 160.dp)
                .height(112.dp)
                .background(Color(0xCC1F1F1F), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(54.dp),
                color = Color.White,
                strokeWidth = 4.dp,
                strokeCap = StrokeCap.Round
            )

            // The spacer is added only with a title, so a bare spinner stays exactly centered.
            if (data.title.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // Inside 112dp minus 24dp padding, the spinner and spacer take 64dp, leaving about
                // 24dp for one ellipsized line.
                Text(
                    data.title,
                    Modifier.fillMaxWidth(),
                    Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
