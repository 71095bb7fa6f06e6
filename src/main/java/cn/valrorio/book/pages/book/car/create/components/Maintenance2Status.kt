/*
 * Draws a full-width white row with a fixed label on the left and a toggle image on the right,
 * followed by a thin divider line. The toggle shows toggle2 when showStoreMaintenance is true and
 * toggle1 otherwise. The composable keeps no state of its own, so the caller has to change the
 * flag inside onTap for the image to switch. Both the label and the right-hand tap area call the
 * same onTap.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
 * 维保/出险记录对店外客户公开的开关行，点击文字或开关区域触发 onTap
 */
@Composable
fun Maintenance2Status(showStoreMaintenance: Boolean = true, modifier: Modifier = Modifier,onTap: () -> Unit = {}
) {
    // The caller's modifier comes first, so fillMaxWidth and the white background are added after
    // anything the caller passed in.
    Column(modifier = modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))
        , verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum height comes from displayService.getFontSize(41f), used as dp, and the
        // right-hand tap area uses the same minimum.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 30.dp, end = 30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Setting indication to null means a tap shows no ripple, and onTap is passed straight
            // through as the click handler.
            Text(modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onTap
                ), text = "维保/出险记录对店外客户公开", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Normal)
            // The unweighted Text is measured first; this Spacer and the next Row both have weight
            // 1f, so they split the remaining width in half.
            Spacer(Modifier.weight(1f))
            // The clickable area covers the whole right half of the leftover width, not just the
            // toggle image, which makes the target larger than the 40x22 dp image.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onTap
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // CenterEnd pins the toggle to the right edge of the tap area.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The image alone shows the current state, and it has no content description.
                    Image(
                        painter = painterResource(if (showStoreMaintenance) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.width(40.dp).height(22.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
        // This row uses the same 30 dp side padding, so the divider lines up with the label and
        // the toggle above it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, end = 30.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) stretches the 0.5 dp line across the row's full padded width.
            Box(
                modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
