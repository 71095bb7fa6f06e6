package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import cn.valrorio.discover.R

/**
 * 行驶证采集子视图
 */
@Composable
private fun LicenseImageBox(
    drivingLicense: String,
    rotateAngle: Float,
    onUpload: () -> Unit,
    onReset: () -> Unit,
    onRotate: () -> Unit
) {
    // Both states share the 221dp height, so uploading or resetting does not shift the layout.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(221.dp),
        contentAlignment = Alignment.Center
    ) {
        // A blank path, including whitespace only, counts as not uploaded. The placeholder's tap
        // starts the upload, and the rotate and reset buttons appear only once a path is set.
        if (drivingLicense.isBlank()) {
            // 未上传状态：显示占位引导图片
            Image(
                painter = painterResource(R.drawable.license_ext),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onUpload() },
                contentScale = ContentScale.Fit
            )
        } else {
            // 已上传状态：显示图片 + 旋转 + 重置按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.787f)
                    .height(221.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopStart
            ) {
                // Rotation only changes drawing, not layout size. At angles like 90° the cropped
                // image spills past the box, and the parent's rounded clip trims the overflow. The
                // buttons come after the image, so they draw on top of it.
                AsyncImage(
                    model = drivingLicense,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .rotate(rotateAngle),
                    contentScale = ContentScale.Crop
                )
                // 右上角旋转按钮
                RoundToolButton(
                    text = "↻",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp),
                    onClick = onRotate
                )
                // 左上角重置按钮
                RoundToolButton(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp),
                    onClick = onReset
                )
            }
        }
    }
}

/**
 * 圆形半透明工具按钮
 */
@Composable
private fun RoundToolButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's padding is applied before size, so the 10dp inset sits outside the 30dp circle.
    // Clipping before background and clickable keeps the dark fill and the press ripple circular.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
