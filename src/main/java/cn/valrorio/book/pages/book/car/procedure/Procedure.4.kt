package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ProcedureNavSaveButton(label: String, onTap: () -> Unit) {
    // The end padding is applied before clickable, so the 5dp gap is not part of the tap area.
    Text(
        text = label,
        modifier = Modifier
            .padding(end = 5.dp)
            .clickable(onClick = onTap),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

/** 底部红色圆角按钮，上方带一条分割线。 */
@Composable
private fun ProcedureBottomAction(label: String, onTap: () -> Unit) {
    // The background is applied before navigationBarsPadding, so the white fill extends behind the
    // navigation bar while the divider and button sit above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        // Padding comes before clip, background and clickable, so the red pill is 42dp tall (54
        // minus 6 plus 6). The 21dp radius is half of that, which makes fully round ends. Taps and
        // the ripple stay inside the pill, not the 25dp side margins.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 25.dp, top = 6.dp, end = 25.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = onTap),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
