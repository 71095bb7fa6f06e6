package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Full-width white bar with a top divider and one button. Every tap calls onSave directly, with no
 * debounce or disabled state.
 */
@Composable
private fun BottomSaveBar(
    saveButtonText: String,
    onSave: () -> Unit
) {
    val density = LocalDensity.current
    // The inset is read in pixels and converted to dp so it can be added to the fixed 54.dp height
    // and used as bottom padding. With a 48dp inset the row is 102dp tall, leaving 54 − 6 = 48dp
    // for the 42dp button.
    val navigationBarHeight = density.run { WindowInsets.navigationBars.getBottom(this).toDp() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        // The bar grows by the navigation bar inset so the button stays above it
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + navigationBarHeight)
                .padding(start = 25.dp, top = 6.dp, end = 25.dp, bottom = navigationBarHeight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // CircleShape on a 42dp-high button gives fully rounded ends.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.color_C40000)
                )
            ) {
                Text(
                    text = saveButtonText,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Display only. There is no click handling, so the caller owns the checked state and any toggling.
 */
@Composable
private fun ToggleText(
    text: String,
    checked: Boolean
) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes accessibility services skip the icon, so only the text
        // is announced.
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = colorResource(if (checked) R.color.color_454545 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal
        )
    }
}
