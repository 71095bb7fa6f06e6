package cn.valrorio.discover.pages.discover.report_records.components.maintain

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

@Composable
private fun MaintainPortrait(user: MaintainUser) {
    // A blank URL renders nothing at all, so no empty 28dp slot or end padding is left behind.
    if (user.portraitUrl.isBlank()) return
    Box(
        modifier = Modifier.padding(end = 5.dp).size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        // Drawn after the background, so it sits on top; centred at 25dp inside 28dp, it leaves a
        // 1.5dp ring of the background on each side.
        AsyncImage(
            model = user.portraitUrl,
            contentDescription = null,
            modifier = Modifier.size(25.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun MaintainFailureReason(reason: String) {
    // Size and line height both go through the display service, keeping their 14:16 ratio when
    // scaled.
    Text(

        text = "查询失败原因：${reason}（新查询将不再扣费）。",
        modifier = Modifier.padding(top = 10.dp),
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(14.0f).sp,
        lineHeight = getDisplayService().getFontSize(16.0f).sp,
    )
}
