/*
 * Provides the length rule for manually typed car-system text and a title composable with a
 * required marker and an optional manual-entry toggle. The input check lives in two functions; the
 * composable only displays state and reports taps through onToggleManual, leaving the caller to
 * flip isManualType.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Inclusive limit: a value of exactly 140 characters still passes.
 */
private const val MANUAL_CAR_SYSTEM_MAX_LENGTH = 140

// Accepts input within the limit, or any edit that shortens an already over-long value.
internal fun String.canApplyManualCarSystemChange(previousValue: String) =
    length <= MANUAL_CAR_SYSTEM_MAX_LENGTH
        || length < previousValue.length

/**
 * The extension and this plain function have the same JVM signature (String, String), so this one
 * needs its own JVM name. It delegates, so both follow one rule. Example: from 150 characters, an
 * edit to 149 is accepted because it is shorter, while an edit to 151 is rejected.
 */
@JvmName("canApplyManualCarSystemChangeOf")
internal fun canApplyManualCarSystemChange(value: String, previousValue: String) = value.canApplyManualCarSystemChange(previousValue)

@Composable
internal fun CarSystemManualTitle(
    isManualType: Boolean,
    showRequired: Boolean,
    showManualToggle: Boolean = true,
    onToggleManual: () -> Unit
) {
    // The tap target is the whole title area, and only when the toggle is shown. The toggle image
    // itself has no click handler. The end padding also disappears without the toggle.
    Box(modifier = Modifier.heightIn(min = displayService.getFontSize(56F).dp)
        .then(if (showManualToggle) Modifier.clickable(onClick = onToggleManual) else Modifier)
        .padding(start = 15.dp, end = if (showManualToggle) 5.dp else 0.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart)
                .heightIn(min = displayService.getFontSize(41F).dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The label row is centred vertically in the inner box and has a 40-unit minimum
            // height.
            Row(
                modifier = Modifier.align(Alignment.CenterStart)
                    .heightIn(min = displayService.getFontSize(40F).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The line height is the scaled font size plus 2, so the label keeps a little
                // spacing at any scale.
                Text(
                    "品牌车型",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14F).sp,
                    lineHeight = (displayService.getFontSize(14F) + 2F).sp
                )
                if (showRequired)
                    Image(
                        painterResource(id = R.drawable.required), null, modifier = Modifier.padding(start = 3.dp, bottom = 6.dp)
                            .size(7.dp)
                    )
            }
            // Bottom-aligned and shifted 3dp down, this row sits under the label inside the same
            // inner box.
            if (showManualToggle) Row(
                modifier = Modifier.align(Alignment.BottomStart).offset(y = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "手动填写车型",
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
                // Only the drawable changes with isManualType. Toggle state is never stored here.
                Image(
                    painterResource(if (isManualType) R.drawable.toggle2 else R.drawable.toggle1), null,
                    modifier = Modifier.padding(start = 5.dp).width(30.dp)
                        .height(18.dp), contentScale = ContentScale.Fit
                )
            }
        }
    }
}
