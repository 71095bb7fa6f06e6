package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetailDrivingLicense
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.displayService

// VIN title text on one line; the font shrinks so the text fits the available width.
@Composable
fun VinContentTitle(
    vinNumber: String,
    boxScope: BoxWithConstraintsScope
) {
    val titleText = vinNumber.ifBlank { "\u8F66\u67B6\u53F7\u81EA\u52A8\u8BC6\u522B\u8F66\u578B" }
    val titleWeight = if (vinNumber.isBlank()) FontWeight.Normal else FontWeight.Bold
    val titleFontSize = displayService.getFontSize(15f)
    val titleStyle = createFormCompactTextStyle
    val textMeasurer = rememberTextMeasurer()
    val boxWidthPx = with(LocalDensity.current) { boxScope.maxWidth.toPx() }
    // The measured width depends only on text, weight, size and measurer, so a change of box width
    // reuses the cached value.
    val measuredWidth = remember(titleText, titleWeight, titleFontSize, textMeasurer) {
        textMeasurer.measure(
            text = titleText,
            style = titleStyle.copy(
                fontSize = titleFontSize.sp,
                fontWeight = titleWeight
            ),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        ).size.width.toFloat()
    }
    // Without rescaling, a title wider than the box would be clipped at the start edge. The font
    // is scaled by the width ratio with a 5% margin. At 15sp, a 400px box and 500px of measured
    // text give 15 × 400 / 500 × 0.95 = 11.4sp. A zero measured width keeps the base size, so the
    // division never runs on zero.
    val adjustedFontSize = if (measuredWidth <= boxWidthPx || measuredWidth <= 0f) {
        titleFontSize
    } else {
        (titleFontSize * boxWidthPx / measuredWidth * 0.95f).coerceAtLeast(1f)
    }

    Text(
        text = titleText,
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(if (vinNumber.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
        fontSize = adjustedFontSize.sp,
        fontWeight = titleWeight,
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        style = titleStyle
    )
}

internal fun invokeCarVinCallback(callback: () -> Unit) {
    callback()
}

internal fun invokeCarVinRetryCallback(callback: () -> Unit) {
    callback()
}

/**
 * Fills the current bill from an OCR result and returns the normalized VIN, or an empty string.
 * Non-map input is treated as a bare VIN string and leaves the bill untouched. Blank recognized
 * fields never overwrite values already on the bill.
 */
fun applyCarCreateOcrPayload(billService: BillService, source: Any?): String {
    val vin = extractCarCreateOcrVin(source)
    val rootMap = asVinMap(source) ?: return normalizeVinValue(vinAsString(source))
    // The fields may sit under "data" or directly at the root.
    val ocrData = asVinMap(rootMap["data"]) ?: rootMap
    val type = vinAsString(ocrData["type"])
    val imageUrl = vinAsString(ocrData["img"])
    val infoMap = asVinMap(ocrData["info"]) ?: emptyMap()
    val locationMap = asVinMap(ocrData["location"]) ?: emptyMap()
    val carSystemMap = asVinMap(ocrData["carSystem"])
    val bill = billService.getBill()

    if (vin.isNotBlank()) {
        bill.carVIN = vin
    }

    // Any type other than "vin" is treated as a driving-licence result, including a missing type.
    if (type != "vin") {
        val plateNumber = vinAsString(infoMap["plateNumber"])
        val useCharacter = vinAsString(infoMap["useCharacter"])
        val engineNumber = vinAsString(infoMap["engineNumber"])
        val registerDate = normalizeOcrRegisterDate(vinAsString(infoMap["registerDate"]))
        val firstLicenceDate = normalizeOcrMonthDate(registerDate)
        val issueDate = normalizeOcrRegisterDate(vinAsString(infoMap["issueDate"]))
        val province = vinAsString(locationMap["province"])
        val city = vinAsString(locationMap["city"])

        if (plateNumber.isNotBlank()) {
            bill.licenseNumber = plateNumber
        }
        if (useCharacter.isNotBlank()) {
            bill.useProperty = useCharacter
        }
        if (engineNumber.isNotBlank()) {
            bill.engineNumber = engineNumber
        }
        if (firstLicenceDate.isNotBlank()) {
            bill.firstLicenceDate = firstLicenceDate
            val annualInspection = deriveAnnualInspectionByFirstLicence(firstLicenceDate)
            if (annualInspection.isNotBlank()) {
                bill.annualInspection = annualInspection
            }
        }
        if (province.isNotBlank() || city.isNotBlank()) {
            // This runs before the licence record is built, so that record receives the updated
            // attribution.
            bill.licenseAttribution = toDisplayLocationText(province, city)
        }

        // The licence record is always replaced here, and blank fields are stored as they are.
        bill.drivingLicense = BillDetailDrivingLicense(
            vin,
            bill.licenseAttribution,
            plateNumber,
            vinAsString(infoMap["vehicleType"]),
            useCharacter,
            vinAsString(infoMap["model"]),
            engineNumber,
            registerDate,
            issueDate,
            vinAsString(infoMap["address"]),
            vinAsString(infoMap["owner"]),
            imageUrl
        )
    }

    // The car system runs before the seat count, so a recognized seat count is the value that
    // stays.
    carSystemMap?.let { mergedSystem ->
        applyRecognizedCarSystem(billService, mergedSystem)
        val seatCount = vinAsString(mergedSystem["zuowei"])
        if (seatCount.isNotBlank()) {
            bill.zuoweishu = seatCount
        }
    }

    if (imageUrl.isNotBlank()) {
        val imageList = bill.certificatesImage
        // The image is appended only while the list holds fewer than 4 entries, and each new
        // item's index equals the list size. The first image is set only when none is present yet.
        if (imageList.list.size < 4) {
            bill.certificatesImage = ImageList(
                list = imageList.list + ImageItem(imageList.list.size, 1, imageUrl, ""),
                first = imageList.first.ifBlank { imageUrl }
            )
        }
    }

    return vin
}

/**
 * Nothing changes unless a car id is present. Once one is, the system, brand, series, gearbox and
 * related fields are overwritten even when blank.
 */
private fun applyRecognizedCarSystem(billService: BillService, carSystemMap: Map<String, Any?>) {
    val bill = billService.getBill()
    val carId = vinAsString(carSystemMap["carId"])
    if (carId.isNotBlank()) {
        bill.carSystem = vinAsString(carSystemMap["carSystem"])
        bill.carBrandId = vinAsString(carSystemMap["carBrandId"])
        bill.carSeriesId = vinAsString(carSystemMap["carSeriesId"])
        bill.carId = carId
        val energyType = vinAsString(carSystemMap["nengyuanleixing"])
        val motor = vinAsString(carSystemMap["carMotor"])
        // Some energy types prefix the motor text, and a blank motor gives an empty string in
        // those branches. The plug-in hybrid check comes first because that value also contains
        // the general hybrid text.
        bill.carMotor = when {
            energyType == "\u63D2\u7535\u5F0F\u6DF7\u5408\u52A8\u529B" ->
                motor.takeIf { it.isNotBlank() }?.let { "\u63D2\u7535\u5F0F\u6DF7\u52A8 $it" }.orEmpty()
            energyType.contains("\u6DF7\u5408") ->
                motor.takeIf { it.isNotBlank() }?.let { "\u6DF7\u52A8 $it" }.orEmpty()
            energyType.contains("\u67F4\u6CB9") ->
                motor.takeIf { it.isNotBlank() }?.let { "\u67F4\u6CB9 $it" }.orEmpty()
            else -> motor
        }
        bill.carGearbox = vinAsString(carSystemMap["carGearbox"])
        bill.environmentalStandard = vinAsString(carSystemMap["huanbaobiaozhun"])
        bill.driveMode = vinAsString(carSystemMap["qudongfangshi"])
        // Two specific motor values are copied into the energy type in place of the recognized
        // one.
        bill.energyType = if (bill.carMotor == "\u7EAF\u7535\u52A8" || bill.carMotor == "\u6C22\u71C3\u6599") {
            bill.carMotor
        } else {
            energyType
        }
        // The default runs after the assignment, so it applies when recognition returns no drive
        // mode.
        if (bill.driveMode.isBlank()) {
            bill.driveMode = "\u524D\u7F6E\u524D\u9A71"
        }
        // Only this bill type sets the field, and any other value of "huandian" clears it.
        if (bill.billType == "\u4E8C\u624B\u8F66") {
            bill.huandian = if (vinAsString(carSystemMap["huandian"]) == "\u652F\u6301") "-" else ""
        }
    }
}

/**
 * A VIN is looked up in "info" first, then in "vin", then in "carVIN". The first non-blank value
 * wins and is normalized.
 */
fun extractCarCreateOcrVin(source: Any?): String {
    val rootMap = asVinMap(source) ?: return normalizeVinValue(vinAsString(source))
    val dataMap = asVinMap(rootMap["data"]) ?: rootMap
    val recognizeInfo = asVinMap(dataMap["info"]) ?: emptyMap()
    val nestedVin = vinAsString(recognizeInfo["vin"])
    if (nestedVin.isNotBlank()) {
        return normalizeVinValue(nestedVin)
    }
    val nestedCarVin = vinAsString(dataMap["vin"])
    if (nestedCarVin.isNotBlank()) {
        return normalizeVinValue(nestedCarVin)
    }
    return normalizeVinValue(vinAsString(dataMap["carVIN"]))
}
