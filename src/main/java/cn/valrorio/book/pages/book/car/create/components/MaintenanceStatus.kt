/*
 * Renders a white settings row with a text label and a toggle image, followed by a thin divider
 * line. The component holds no state. The toggle image is chosen from showStoreMaintenance, and a
 * tap on the label or the toggle area only calls onTap. The caller must flip the flag and
 * recompose for the image to change. Row heights come from the display service's getFontSize, so
 * they follow its scaling rather than a fixed dp.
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
import cn.valrorio.common.services.getDisplayService

/**
 * By default showStoreMaintenance is true, which shows the toggle2 image, and onTap does nothing
 * unless one is supplied.
 */
@Composable
fun MaintenanceStatus(
    showStoreMaintenance: Boolean = true,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {}
) {

    Column(
        modifier = modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Minimum height uses getFontSize(41f) rather than a plain 41dp. The 30dp side padding
        // matches the divider row below, so both line up.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 30f.dp, top = 0f.dp, end = 30f.dp, bottom = 0f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "维保/出险记录对店铺成员公开",
                modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    onTap()
                },
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            // This spacer and the toggle row both have weight 1f, so the width left after the
            // label is split evenly between them. For example, 200dp left gives each 100dp.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        onTap()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Box fills the toggle half and aligns its content to the end, which pushes
                // the 40x22dp image to the right edge.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Image(
                        painter = if (showStoreMaintenance) {
                            painterResource(R.drawable.toggle2)
                        } else {
                            painterResource(R.drawable.toggle1)
                        },
                        contentDescription = null,
                        modifier = Modifier
                            .width(40f.dp)
                            .height(22f.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 30f.dp, top = 0f.dp, end = 30f.dp, bottom = 0f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp line in color F0F0F0 spans the width inside the 30dp paddings and serves as
            // a divider under the row.
            Box(modifier = Modifier.weight(1f).height(0.5f.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}
