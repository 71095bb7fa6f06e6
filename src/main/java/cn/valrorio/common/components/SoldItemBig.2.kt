package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.TipResult
import cn.valrorio.common.services.VinOrLicenseResult

// Sold-item card with its image, info, profit status, star rating and tip overlay.
@Composable
fun SoldItemBig(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val vinOrLicenseResult: VinOrLicenseResult = remember(item) {
        bookBillItemService.getVinOrLicense(item, true)
    }

    // Keyed on carStar alone, so the count is recomputed only when that field changes, not on
    // every new item.
    val starCount = remember(item.carStar) {
        getSoldBigStarCount(item)
    }

    val backgroundModifier = if (onClick != null) {
        // The ripple is turned off (indication = null). The pressed state from this source tints
        // the background instead.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()

        Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) colorResource(id = R.color.color_pressed)
                else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    } else {
        Modifier.fillMaxWidth()
    }

    // The caller's modifier is applied first, so its size and padding wrap the pressed background
    // and click area.
    Box(
        modifier = modifier.then(backgroundModifier),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            SoldBigImageColumn(
                item,
                vinOrLicenseResult,
                memberRole
            )
            
            SoldBigInfoColumn(
                item,
                selected,
                memberRole,
                showChuru,
                showChuruStatus
            )
        }

        // Receives the BoxScope so it can align itself inside this Box.
        SoldBigProfitStatus(
            this,
            item,
            memberRole
        )

        SoldBigTipsOverlay(
            this,
            item
        )

        if (starCount > 0) {
            SoldFastRate(
                starCount,
                Modifier
                    .align(Alignment.TopStart)
                    .layout { measurable, constraints ->
                        val updatedConstraints = constraints.copy(
                            minWidth = 0,
                            minHeight = 0
                        )
                        val placeable = measurable.measure(updatedConstraints)

                        // Reporting a 0×0 size keeps the star badge from growing the Box or
                        // shifting its centered content. The badge still draws 10dp right and 2dp
                        // down from the top-start corner.
                        layout(0, 0) {
                            placeable.place(
                                x = 10.dp.roundToPx(),
                                y = 2.dp.roundToPx()
                            )
                        }
                    }
            )
        }

        val tipResult: TipResult = remember(item) {
            bookBillItemService.getTip(item)
        }

        if (tipResult.show) {
            // Fixed at 240dp, 37.5dp from the top-start corner and sized 32dp square, whatever the
            // row's width.
            SoldAnyImage(
                tipResult.icon,
                null,
                Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        x = 240.dp,
                        y = 37.5.dp,
                    )
                    .size(32.dp),
                ContentScale.Fit
            )
        }

    }
}
