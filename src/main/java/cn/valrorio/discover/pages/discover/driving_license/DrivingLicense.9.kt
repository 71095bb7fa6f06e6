package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

@Composable
private fun DrivingLicenseVinRow(
    vin: String,
    isVinVerify: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // clickable comes before padding, so the 12.5dp side padding also takes taps. The fixed
        // 45dp height is why the VIN is held to one ellipsized line instead of wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 标题
            DrivingLicenseFieldLabel(label = "\u8f66\u67b6\u53f7")

            // 车架号，为空时显示提示文字
            Text(
                text = if (vin.isBlank()) "\u8f93\u5165\u8f66\u67b6\u53f7" else vin,
                color = colorResource(if (vin.isBlank()) R.color.color_8B8B8B else R.color.color_333333),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )

            // The verification badge is always shown, even when the VIN is blank, so an empty
            // field with isVinVerify false shows the fail state.
            Row(
                modifier = Modifier.padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description, because the text beside the icon carries the same
                // status.
                Image(
                    painter = painterResource(id = if (isVinVerify) R.drawable.success_icon else R.drawable.fail_icon),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Text(
                    text = if (isVinVerify) "\u6821\u9a8c\u901a\u8fc7\uff01" else "\u8bf7\u4ed4\u7ec6\u6838\u5bf9\uff01",
                    color = if (isVinVerify) VinGreen else DrivingLicenseRed,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }

        // 底部分隔线
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun DrivingLicenseFieldLabel(
    label: String
) {
    // The fixed 85dp width keeps value columns aligned across rows. A longer label is cut off,
    // since there is no ellipsis.
    Text(
        text = label,
        color = colorResource(R.color.color_333333),
        fontSize = 15.sp,
        modifier = Modifier.width(85.dp),
        maxLines = 1
    )
}

/**
 * ARGB with a full-opacity alpha byte.
 */
private val DrivingLicenseRed = Color(0xffc40000)

private val VinGreen = Color(0xff00c400)
