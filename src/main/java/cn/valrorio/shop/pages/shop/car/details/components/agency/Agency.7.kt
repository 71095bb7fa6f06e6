package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R

/**
 * An empty remarks string still draws the white card at its 50dp minimum height.
 */
@Composable
private fun AgencyRemarks(remarks : String, onRecordsClick : () -> Unit , modifier : Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The image is marked decorative because the label text beside it carries the
                // meaning.
                Image(painter = painterResource(R.drawable.remarks_icon) , contentDescription = null, modifier = Modifier.size(16.dp))
                Text(text = "车辆来源人留言", modifier = Modifier.padding(start = 7.5.dp), color = colorResource(R.color.color_000000), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // The click handler is applied after height, so the whole 30dp-tall row, covering both
            // text and icon, reacts to taps.
            Row(modifier = Modifier.height(30.dp).clickable(onClick = onRecordsClick), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "查看价格变动记录", color = colorResource(R.color.color_A9A9A9), fontSize = 13.sp)
                Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(start = 5.dp))
            }
        }
        // Modifier order matters here. The top padding comes before clip, so the gap sits outside
        // the rounded card. Clip comes before background, so the white fill gets rounded corners.
        // heightIn comes before the inner 7.5dp padding, so the 50dp minimum includes that
        // padding.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .heightIn(min = 50.dp)
            .padding(7.5.dp), verticalAlignment = Alignment.Top) {
            Text(text = remarks, color = colorResource(R.color.color_000000), fontSize =13.sp, lineHeight = 17.sp)
        }
    }

}
