package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ApplyBasicInput(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = remember(maxLength, onValueChange) {
            { text: String -> onValueChange(text.take(maxLength)) }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Done,
        ),
        textStyle = TextStyle(
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_272727),
            textAlign = TextAlign.End,
        ),
        modifier = modifier,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder sits under the inner field in the same box and shows only while
                // the value is blank. innerTextField is always called so the field stays editable.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        },
    )
}

private fun buildApplyPayload(
    token: String,
    name: String,
    phone: String,
    billId: Long,
    billType: String,
    floorPrice: String,
    bill: Map<String, Any?>,
): Map<String, Any?> {
    return mapOf(
        "token" to token,
        "name" to name,
        "phone" to phone,
        "billId" to billId,
        "billType" to billType,
        "floorPrice" to floorPrice,
        "licenseAttribution" to bill["licenseAttribution"].asString().trim(),
        "firstLicenceDate" to bill["firstLicenceDate"].asString().trim(),
        "carSystem" to bill["carSystem"].asString().trim(),
        "carMotor" to bill["carMotor"].asString().trim(),
        "carGearbox" to bill["carGearbox"].asString().trim(),
        "carBrandId" to bill["carBrandId"].asString().trim(),
        "carSeriesId" to bill["carSeriesId"].asString().trim(),
        "carId" to bill["carId"].asString().trim(),
        "carColor" to bill["carColor"].asString().trim(),
        "vehicleMileage" to bill["vehicleMileage"].asString().trim(),
        "remarks" to bill["remarks"].asString().trim(),
        "imgList" to bill["imgList"].asValueList(),
    )
}

/**
 * The token is looked up in order: top-level "token", then data.token, then params.token. The
 * first non-blank trimmed value wins, and the last lookup is returned even when blank.
 */
private fun resolveToken(params: Map<String, Any?>): String {
    val direct = params["token"].asString().trim()
    if (direct.isNotBlank()) {
        return direct
    }
    val data = params["data"].asMap()
    val fromData = data?.get("token").asString().trim()
    if (fromData.isNotBlank()) {
        return fromData
    }
    val nested = params["params"].asMap()
    return nested?.get("token").asString().trim()
}

/**
 * Blank, non-numeric, infinite or negative input gives "". Extra decimals are cut, not rounded:
 * "12.345" gives "12.34", and "12." stays "12.".
 */
private fun normalizePriceInput(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) {
        return ""
    }
    val numeric = trimmed.toDoubleOrNull() ?: return ""
    if (!numeric.isFinite() || numeric < 0.0) {
        return ""
    }
    if (!trimmed.contains(".")) {
        return trimmed
    }
    val parts = trimmed.split(".")
    val roundedDecimal = parts.getOrNull(1).orEmpty().take(2)
    return parts.getOrNull(0).orEmpty() + "." + roundedDecimal
}

/**
 * Keeps only digits and the first dot, so "1a.2.3" becomes "1.23".
 */
private fun sanitizeDecimalInput(value: String): String {
    val sanitized = buildString {
        value.forEach { char ->
            if (char.isDigit() || char == '.') {
                append(char)
            }
        }
    }
    val firstDotIndex = sanitized.indexOf('.')
    if (firstDotIndex < 0) {
        return sanitized
    }
    val builder = StringBuilder()
    sanitized.forEachIndexed { index, char ->
        if (char != '.' || index == firstDotIndex) {
            builder.append(char)
        }
    }
    return builder.toString()
}

private fun phoneValid(phone: String): Boolean {
    // Exactly 11 digits, starting with 1 and then 3 to 9.
    val regex = Regex("^1[3-9][0-9]{9}$")
    return regex.matches(phone)
}

private fun customerPriceText(customer: Map<String, Any?>): String {
    val startPrice = customer["startPrice"].asString().trim()
    val endPrice = customer["endPrice"].asString().trim()
    // The range text needs both bounds, for example "10-20万元". With either bound blank, the
    // fallback text is used.
    if (startPrice.isBlank() || endPrice.isBlank()) {
        return "不限"
    }
    return "$startPrice-$endPrice万元"
}

private fun customerBrandText(customer: Map<String, Any?>): String {
    val values = customer["carBrands"].asValueList().mapNotNull { item ->
        val map = item.asMap() ?: emptyMap()
        val brand = map["brand"].asString().trim()
        val series = map["series"].asString().trim()
        "$brand $series".trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { "不限" }
}

private fun joinTextList(value: Any?, emptyText: String): String {
    val values = value.asValueList().mapNotNull { item ->
        item.asString().trim().takeIf { it.isNotBlank() }
    }
    return values.joinToString("、").ifBlank { emptyText }
}

private fun creatorName(customer: Map<String, Any?>): String {
    val map = customer["createPerson"].asMap()
    return map?.get("name").asString().trim().ifBlank { "客户发布人" }
}

private fun creatorPortrait(customer: Map<String, Any?>): String {
    val map = customer["createPerson"].asMap()
    return map?.get("portrait").asString().trim()
}
