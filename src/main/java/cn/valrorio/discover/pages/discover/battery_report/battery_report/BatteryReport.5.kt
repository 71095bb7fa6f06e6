package cn.valrorio.discover.pages.discover.battery_report.battery_report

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// Semi-transparent black behind the circular icon buttons
private val OverlayBlack = Color(0x80000000)

/** 驾驶证图片区域 */
@Composable
private fun LicenseImageBox(
    drivingLicense: String,
    rotateAngle: Float,
    onUpload: () -> Unit,
    onRotate: () -> Unit,
    onDelete: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.787f)
            .height(221.dp),
        contentAlignment = Alignment.Center
    ) {
        // A blank string, including whitespace-only, counts as no license: the placeholder fills
        // the area and the whole area starts the upload. Once a value is set, tapping the image
        // does nothing; only the two buttons react.
        if (drivingLicense.isBlank()) {
            Image(
                painter = painterResource(R.drawable.license_ext),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onUpload),
                contentScale = ContentScale.Fit
            )
        } else {
            // Placeholder and error reuse the empty-state drawable, so a loading or failed image
            // looks empty but cannot be tapped to upload. The rotation comes before the clip, so
            // the rounded corners turn with the image. Rotation does not change the layout size.
            AsyncImage(
                model = drivingLicense,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .rotate(rotateAngle)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = painterResource(R.drawable.license_ext),
                error = painterResource(R.drawable.license_ext),
                contentScale = ContentScale.Fit
            )
            // 旋转按钮
            CircleImageButton(
                iconRes = R.drawable.icon_rotate,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp),
                onClick = onRotate
            )
            // 删除按钮
            CircleImageButton(
                iconRes = R.drawable.delete_white,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 10.dp, top = 10.dp),
                onClick = onDelete
            )
        }
    }
}

/** 圆形图标按钮 */
@Composable
private fun CircleImageButton(
    iconRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before the background and clickable, so the fill and the press ripple stay
    // circular.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(OverlayBlack)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            contentScale = ContentScale.Fit
        )
    }
}
