package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

private val DrivingLicenseRowHorizontalPadding = 12.5.dp
private val DrivingLicenseInputRowHeight = 45.dp

// A labelled input row: caption, single-line text field with a placeholder, and a divider beneath it.
@Composable
private fun DrivingLicenseInputRow(
    label: String,
    value: String,
    placeholder: String,
    options: KeyboardOptions,
    onValueChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DrivingLicenseRowHorizontalPadding),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DrivingLicenseInputRowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DrivingLicenseFieldLabel(label)
            // The field shows only what the caller passes back as value, so onValueChange must
            // update that state or typing has no effect. weight(1f) gives it all the width left
            // after the label.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_333333),
                    fontSize = 16.sp
                ),
                keyboardOptions = options,
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Placeholder shown while the field is blank
                        if (value.isBlank()) {
                            // With isBlank, a value of only spaces still shows the placeholder
                            // over them.
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_8B8B8B),
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Drawn after the placeholder so the cursor and typed text sit on top of
                        // it. Without this call the field shows nothing editable.
                        innerTextField()
                    }
                }
            )
        }
        // Sits outside the fixed-height row, so each input row is 45.5dp tall in all. It shares
        // the column's horizontal inset.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}
