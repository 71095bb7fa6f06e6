package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordOrange = Color(0xFFF68B00)

// Query card: license image, vehicle and owner fields, agreement row and query buttons.
@Composable
private fun QueryCard(
    drivingLicense: String,
    vin: String,
    licensePlate: String,
    carOwner: String,
    carOwnerId: String,
    userIsAgree: Boolean,
    isVinVerify: Boolean,
    rotateAngle: Float,
    pkgCount: Int,
    price: Double,
    showShihui: Boolean,
    isQuery: Boolean,
    agreeShakeOffset: Dp,
    vinShakeOffset: Dp,
    onUpload: () -> Unit,
    onReset: () -> Unit,
    onRotate: () -> Unit,
    onVinClick: () -> Unit,
    onLicensePlateChange: (String) -> Unit,
    onCarOwnerChange: (String) -> Unit,
    onCarOwnerIdChange: (String) -> Unit,
    onAgreeChange: () -> Unit,
    onProtocol: () -> Unit,
    onSetting: () -> Unit,
    onQuery: () -> Unit,
) {
    // Clipping comes before the background so the white fill takes the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 25.dp, top = 25.dp, end = 25.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LicenseImageBox(
            drivingLicense = drivingLicense,
            rotateAngle = rotateAngle,
            onUpload = onUpload,
            onReset = onReset,
            onRotate = onRotate,
        )

        // The VIN check and the owner fields appear only after a license image is set. Before
        // that, the card shows just the upload box, agreement row and buttons.
        if (drivingLicense.isNotBlank()) {
            Text(
                text = "请仔细核对以下车架号是否正确",
                modifier = Modifier.padding(top = 10.dp, bottom = 5.dp),
                color = MaintainRecordRed,
                fontSize = displayService.getFontSize(11f).sp
            )
            VinField(
                value = vin,
                isLocked = isVinVerify,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = vinShakeOffset),
                onClick = onVinClick
            )
            FormInput(licensePlate, "填写车牌号", 20, onLicensePlateChange)
            FormInput(carOwner, "填写行驶证上的车主姓名", 10, onCarOwnerChange)
            FormInput(carOwnerId, "填写车主身份证号/证件号", 30, onCarOwnerIdChange)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(x = agreeShakeOffset)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the checkbox and its label toggle agreement. The protocol title beside them has
            // its own click target and does not change userIsAgree.
            Row(
                modifier = Modifier.clickable(onClick = onAgreeChange),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(if (userIsAgree) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
                Text(
                    text = "我已经阅读并同意",
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
            Text(
                text = "《历史车况查询服务协议》",
                modifier = Modifier.clickable(onClick = onProtocol),
                color = MaintainRecordRed,
                fontSize = displayService.getFontSize(12f).sp,
                textDecoration = TextDecoration.Underline
            )
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // With no license image the settings button and the query button split the row
                // evenly through equal weights. Once a license is present the settings button
                // leaves and the query button takes the full width.
                if (drivingLicense.isBlank()) {
                    CapsuleButton(
                        buttonText = "充值查询包/设置",
                        buttonColor = MaintainRecordOrange,
                        modifier = Modifier.weight(1f).height(42.dp).padding(end = 5.dp),
                        onClick = onSetting
                    )
                }
                QueryButton(
                    count = pkgCount,
                    price = price,
                    isLastCount = isQuery,
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .padding(start = if (drivingLicense.isBlank()) 5.dp else 0.dp),
                    onQuery = onQuery
                )
            }
            // The badge sits over the settings button, so it follows the same blank-license
            // condition and reuses onSetting. The Box lets it overlap the row, and the negative
            // offset lifts it above and left of the button's corner.
            if (showShihui && drivingLicense.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.shihui),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(x = (-20).dp, y = (-3).dp)
                        .size(40.dp)
                        .clickable(onClick = onSetting),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
