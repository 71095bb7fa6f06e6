package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R

/**
 * One 50dp row with two tap targets: the row opens the picker through onClick, and a centred 86dp
 * box flips the public-display toggle through onToggle.
 */
@Composable
private fun TransferTimesRow(
    title: String,
    subtitle: String,
    value: String,
    checked: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
    ) {
        SettingLabel(title = title, subtitle = subtitle, modifier = Modifier.align(Alignment.CenterStart))
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When recordText() gives the placeholder "请选择", the value shows grey and normal
            // weight; any chosen value shows dark and bold.
            Text(
                text = value.recordText(),
                color = colorResource(if (value.recordText() == "请选择") R.color.color_A9A9A9 else R.color.color_333333),
                fontSize = 14.sp,
                fontWeight = if (value.recordText() == "请选择") FontWeight.Normal else FontWeight.Bold,
            )
            Image(painter = painterResource(R.drawable.arrow), contentDescription = null, modifier = Modifier
                .padding(start = 10.dp)
                .width(11.dp)
                .height(7.dp))
        }
        // Declared after the label and value so it sits on top; its own clickable takes taps
        // inside these 86dp, so they toggle instead of reaching the row's onClick.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .align(Alignment.Center)
                .width(86.dp)
                .height(50.dp)
                .clickable { onToggle() },
        ) {
            ToggleImage(checked)
            // Offset 16dp down from centre so the caption sits under the toggle image.
            Text(text = "对外显示", modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 16.dp), color = colorResource(R.color.color_A9A9A9), fontSize = 9.sp)
        }
    }
}

@Composable
private fun ArrowRow(title: String, subtitle: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f fills the remaining width, which pushes the icon to the right edge.
        SettingLabel(title = title, subtitle = subtitle, modifier = Modifier.weight(1f))
        Icon(icon = "\ueac3", size = 13f, color = colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(end = 15.dp))
    }
}
