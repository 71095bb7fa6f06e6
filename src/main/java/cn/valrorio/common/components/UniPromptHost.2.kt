package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniToastData
import cn.valrorio.common.utils.UniToastType
import kotlinx.coroutines.delay

// Draws a single toast, either text-only or icon-and-text, and dismisses it once its duration has passed.
@Composable
private fun UniToastView(data: UniToastData) {
    // Keyed on the id, so a new toast restarts the countdown instead of inheriting the old one's
    // remaining time. The cancelled effect for the replaced toast never dismisses it.
    LaunchedEffect(data.id) {
        // A negative duration is clamped to zero, so the toast is dismissed at once.
        delay(data.duration.coerceAtLeast(0L))
        Uni.dismissToast(data.id)
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Only Text gets the plain layout. Every other type falls through to the icon layout.
        if (data.type == UniToastType.Text) {
            Text(
                text = data.title,
                modifier = Modifier
                    .widthIn(max = 240.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        } else {
            // The 92dp minimums keep the icon box from collapsing around a short title. The 240dp
            // cap matches the text-only width.
            Column(
                modifier = Modifier
                    .widthIn(min = 92.dp, max = 240.dp)
                    .heightIn(min = 92.dp, max = 240.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Any type other than Success, including Text-like additions, shows the fail icon.
                if (data.type == UniToastType.Success) {
                    // Tinted white to stand out on the 0xCC (about 80% opaque) black background.
                    Image(
                        painter = painterResource(R.drawable.uni_toast_success), contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.uni_toast_fail), contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                Spacer(Modifier.height(5.dp))
                // Titles longer than two lines are cut with an ellipsis.
                Text(
                    text = data.title,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}
