package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

// This file shows part of the DrivingLicense.kt top-level declarations: the colour constants,
// the bottom action bar, a shared action button, and the parser that turns a raw route
// payload into the driving-license route state. The members below are declared elsewhere
// in the file and are used here:
//
// private fun processLocationByPlate(info: DrivingLicenseInfoUi, current: DrivingLicenseLocationUi): DrivingLicenseLocationUi
// private fun normalizeVin(value: String): String
// private fun normalizePlateNumber(value: String): String
// private fun normalizeDateText(value: String): String
// private fun stripOssProcess(value: String): String
// private fun Any?.asRecord(): Map<String, Any?>?
// fun Any?.asText(...): String (with an optional fallback)
private val DrivingLicenseRed = Color(0xFFC40000)
private val DrivingLicenseOrange = Color(0xFFF68B00)

@Composable
private fun DrivingLicenseBottomBar(
    action: String,
    onMaintainClick: () -> Unit,
    onOnlyInputClick: () -> Unit,
    onConfirmClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DrivingLicenseActionButton(
            text = "查出险",
            background = DrivingLicenseOrange,
            modifier = Modifier.weight(1f),
            onClick = onMaintainClick
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Only the "记账OCR" action gets the three-button layout. Every other value, including an
        // empty one, shows just two buttons.
        if (action == "记账OCR") {
            DrivingLicenseActionButton(
                text = "仅录入",
                background = DrivingLicenseOrange,
                modifier = Modifier.weight(1f),
                onClick = onOnlyInputClick
            )
            Spacer(modifier = Modifier.width(10.dp))
            DrivingLicenseActionButton(
                text = "识别并录入",
                background = DrivingLicenseRed,
                modifier = Modifier.width(125.dp),
                onClick = onConfirmClick
            )
        } else {
            DrivingLicenseActionButton(
                text = "确定",
                background = DrivingLicenseRed,
                modifier = Modifier.weight(1f),
                onClick = onConfirmClick
            )
        }
    }
}

@Composable
private fun DrivingLicenseActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun parseRouteState(params: Map<String, Any?>): DrivingLicenseRouteState {
    // The payload may sit under "data" or "params"; if neither is a record, the top-level map
    // itself is read. "data" wins when both are present.
    val data = params["data"].asRecord() ?: params["params"].asRecord() ?: params
    val rawInfo = data["info"].asRecord()
    // When "info" is absent or not a record, every field falls back to the defaults of
    // DrivingLicenseInfoUi.
    val info = if (rawInfo == null) {
        DrivingLicenseInfoUi()
    } else {
        DrivingLicenseInfoUi(
            plateNumber = normalizePlateNumber(rawInfo["plateNumber"].asText()),
            vehicleType = rawInfo["vehicleType"].asText(),
            owner = rawInfo["owner"].asText(),
            useCharacter = rawInfo["useCharacter"].asText(),
            address = rawInfo["address"].asText(),
            model = rawInfo["model"].asText(),
            vin = normalizeVin(rawInfo["vin"].asText()),
            engineNumber = rawInfo["engineNumber"].asText(),
            registerDate = normalizeDateText(rawInfo["registerDate"].asText()),
            issueDate = normalizeDateText(rawInfo["issueDate"].asText())
        )
    }
    val rawLocation = data["location"].asRecord()
    val locationFromRequest = if (rawLocation == null) {
        DrivingLicenseLocationUi()
    } else {
        DrivingLicenseLocationUi(
            province = rawLocation["province"].asText(),
            city = rawLocation["city"].asText()
        )
    }
    // A missing or blank status counts as "success", so the plate-based location step still runs
    // for payloads without one.
    val status = data["status"].asText().ifBlank { "success" }
    // Plate-based location processing runs only on success. For any other status, the province and
    // city from the request are kept unchanged.
    val location = if (status == "success") processLocationByPlate(info, locationFromRequest) else locationFromRequest
    return DrivingLicenseRouteState(
        status = status,
        img = stripOssProcess(data["img"].asText()),
        event = data["event"].asText(),
        action = data["action"].asText(),
        info = info,
        location = location
    )
}
