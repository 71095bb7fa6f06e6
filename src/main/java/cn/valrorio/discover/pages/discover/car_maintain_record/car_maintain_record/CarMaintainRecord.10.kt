package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Input fields of the car maintenance record screen.

private val MaintainRecordRed = Color(0xFFC40000)

/**
 * Display-only field: the VIN is not edited here, taps go to onClick.
 */
@Composable
private fun VinField(
    vin: String,
    isVinVerify: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val displayText = if (vin.isBlank()) "填写车架号" else vin
    // Blank is checked first, so the grey placeholder wins even when isVinVerify is true; only a
    // non-blank, unverified VIN turns red.
    val textColor = when {
        vin.isBlank() -> colorResource(R.color.color_A9A9A9)
        isVinVerify -> colorResource(R.color.color_000000)
        else -> MaintainRecordRed
    }
    // clip comes before clickable so the press ripple stays inside the rounded corners.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(5.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = displayText,
            color = textColor,
            fontSize = displayService.getFontSize(15f).sp
        )
    }
    // The spacer is a sibling of the row, so it adds a 10dp gap in the caller's layout.
    Spacer(modifier = Modifier.height(10.dp))
}

@Composable
private fun FormInput(
    value: String,
    placeholder: String,
    maxLength: Int,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(5.dp)
            )
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Input is cut to maxLength UTF-16 chars, so pasting 20 chars with maxLength 17 keeps the
        // first 17; a negative maxLength makes take throw.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // isBlank means whitespace-only text still shows the placeholder, drawn under
                    // the typed spaces.
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
                innerTextField()
            }
        )
    }
    Spacer(modifier = Modifier.height(10.dp))
}
