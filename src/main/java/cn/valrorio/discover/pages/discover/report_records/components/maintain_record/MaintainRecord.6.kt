package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// Empty-state placeholder and the maintenance record card, which lays out
// the brand logo, the header, the VIN row and the record rows.
internal data class MaintainRecordUser(
    val name: String,
    val phone: String
)

internal data class MaintainRecordSubItem(
    @param:DrawableRes val maintainRecordIcon: Int,
    val date: String,
    val user: MaintainRecordUser
)

internal data class MaintainRecordItem(
    @param:DrawableRes val brandLogo: Int,
    val sellerType: String,
    val brand: String,
    val model: String,
    val vin: String,
    val score: String,
    val result: String,
    val riskLevel: String,
    val hasOrder: Boolean,
    val maintainRecordTip: String,
    val date: String,
    val user: MaintainRecordUser,
    val maintainRecord: MaintainRecordSubItem?
)

@Composable
private fun MaintainRecordEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .size(100.dp)
        )
    }
}

@Composable
internal fun MaintainRecordCard(
    item: MaintainRecordItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; a new one each time would drop the
    // pressed state mid-gesture.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null below there is no ripple, so this pressed state, or
    // navigationPressed from the caller, switching the card to color_pressed is the only touch
    // feedback.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Modifier order matters: the first padding sits outside the background and acts as the card's
    // margin, while the last one pads content inside the clickable, rounded area.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .background(
                color = colorResource(
                    if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                ),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.brandLogo,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 15.dp, top = 5.dp)
                .size(30.dp),
            contentScale = ContentScale.Fit
        )
        // weight(1f) gives the text column all the width left after the 30dp logo and its padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MaintainRecordHeader(item = item)
            MaintainRecordVinRow(item = item, bookId = bookId)
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
            val subItem = item.maintainRecord
            // No sub-record means one row built from the item's own user and date; otherwise the
            // combined rows show both.
            if (subItem == null) {
                MaintainRecordSingleUserRow(user = item.user, date = item.date)
            } else {
                MaintainRecordCombinedRows(item = item, subItem = subItem, bookId = bookId)
            }
            // With an order, the tip shows only when it has non-blank text; without one, the
            // result text is shown as the failure reason instead.
            if (item.hasOrder) {
                if (item.maintainRecordTip.isNotBlank()) {
                    MaintainRecordTip(item.maintainRecordTip)
                }
            } else {
                MaintainRecordFailureReason(item.result)
            }
        }
    }
}
