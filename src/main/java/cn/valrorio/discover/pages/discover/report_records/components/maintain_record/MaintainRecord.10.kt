package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// Portrait and failure-reason widgets of the maintain record screen.

// Shows nothing when the user has no portrait URL.
@Composable
private fun MaintainRecordPortrait(user: MaintainRecordUser) {
    // Returning before the Box also skips its 5dp end padding, so no empty gap is left.
    // Whitespace-only URLs count as blank.
    if (user.portraitUrl.isBlank()) return
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(end = 5.dp)
            .size(28.dp)
    ) {
        // Drawn before the portrait so it sits underneath: the 28dp background shows as a 1.5dp
        // ring around the 25dp portrait ((28 − 25) / 2).
        Image(
            modifier = Modifier.size(28.dp),
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null
        )
        // Crop fills the circle without distortion.
        AsyncImage(
            model = user.portraitUrl,
            contentDescription = null,
            modifier = Modifier
                .size(25.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun MaintainRecordFailureReason(result: String) {
    // Size and line height both go through getFontSize, so they scale together.
    Text(
        modifier = Modifier.padding(top = 10.dp),
        text = "查询失败原因：${result}（新查询将不再扣费）。",
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(16f).sp
    )
}
