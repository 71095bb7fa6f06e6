package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R

// A pressable form row that lays out its content, followed by a thin divider row.
@Composable
internal fun FormRow(
    onClick: (() -> Unit)? = null,
    showPressEffect: Boolean = false,
    navigationPressed: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    // Only the outer clickable feeds this source, so rowPressed stays false when the press effect
    // is off.
    val interaction = remember { MutableInteractionSource() }
    val rowPressed by interaction.collectIsPressedAsState()
    // The press highlight needs both a handler and showPressEffect; otherwise the row stays white
    // and only the inner row takes clicks.
    val pressEnabled = onClick != null && showPressEffect
    // navigationPressed can hold the highlight without a touch, but only while the press effect is
    // enabled.
    val backgroundColor = if (pressEnabled && (rowPressed || navigationPressed)) {
        colorResource(R.color.color_pressed)
    } else {
        colorResource(R.color.color_FFFFFF)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .then(
                if (pressEnabled) {
                    // The indication is dropped because the background colour change is the press
                    // feedback, and it covers the full width, margins included.
                    Modifier.clickable(interactionSource = interaction, indication = null) { onClick?.invoke() }
                } else {
                    Modifier
                }
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(min = 56.dp)
                .then(
                    // Without the press effect the inner row handles the click itself
                    if (onClick != null && !pressEnabled) {
                        Modifier.clickable { onClick.invoke() }
                    } else {
                        Modifier
                    }
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

private fun readCarLoanParams(params: Map<String, Any?>): Pair<String, String> {
    // Reads the fields from a nested "data" record, falling back to the top-level map when that
    // gives null.
    val data = params["data"].asRecord() ?: params
    val price = data["price"].asText()
    val defaultPrice = data["defaultPrice"].asText()
    return price to defaultPrice
}
