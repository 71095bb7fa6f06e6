package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

/**
 * Fixed colour not taken from resources, so it ignores resource overrides.
 */
private val DrivingLicenseRed = Color(0xFFC40000)

@Composable
private fun DrivingLicenseRightButton(
    onRotate: () -> Unit,
    onConfirm: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "旋转照片",
            modifier = Modifier
                .padding(end = 8.dp)
                .clickable(onClick = onRotate),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "确定",
            modifier = Modifier.clickable(onClick = onConfirm),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DrivingLicenseFailContent(
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The equal-weight spacers above and below split the leftover height, centring the group
        // vertically. Weight needs a bounded parent height.
        Spacer(modifier = Modifier.weight(1f))
        // The glyph comes from the shared Icon component. Its look depends on that code point, so
        // keep the string unchanged.
        Icon(
            text = "\uea45",
            size = 50f,
            color = DrivingLicenseRed
        )
        Text(
            text = "识别失败",
            modifier = Modifier.padding(top = 15.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp
        )
        Text(
            text = "请重新拍照或选择照片",
            modifier = Modifier.padding(top = 6.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = 14.sp
        )
        // clip comes before background and clickable so the fill and the press ripple stay inside
        // the rounded shape. A 25dp radius on a 50dp height gives fully round ends.
        Box(
            modifier = Modifier
                .padding(top = 35.dp)
                .width(150.dp)
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .border(1.dp, colorResource(id = R.color.color_272727), RoundedCornerShape(25.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "返回",
                color = colorResource(id = R.color.color_272727),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}
