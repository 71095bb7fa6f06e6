package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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

/** 空白页 */
@Composable
private fun MaintainEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Bottom padding lifts the image slightly above the box's centre.
        Image(
            painter = painterResource(id = R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .size(100.dp)
        )
    }
}

@Composable
private fun MaintainRecordCard(
    item: MaintainRecordItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // Remembered so press state survives recomposition; clickable below uses this same source,
    // which is what makes isPressed track touches.
    val itemInteractionSource = remember { MutableInteractionSource() }
    val isPressed by itemInteractionSource.collectIsPressedAsState()
    // Pressed colour shows when this card is touched or when the caller reports navigationPressed,
    // so the card can stay highlighted while the caller's flag is set.
    val cardBackground = colorResource(
        if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
    )

    // Modifier order matters: the first padding sits outside the background as a margin, the last
    // padding sits inside as content spacing.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .fillMaxWidth()
            .background(color = cardBackground, shape = RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = itemInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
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
        // weight(1f) lets the text column take the width left after the logo.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp)
        ) {
            MaintainCardHeader(item)
            MaintainVinRow(item, bookId)
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
            val maintainRecord = item.maintainRecord
            // Without a maintainRecord only one user and date row is shown.
            if (maintainRecord == null) {
                MaintainSingleUserRow(item.user, item.date)
            } else {
                MaintainCombinedRecords(item, maintainRecord, bookId)
            }
            // Without an order the result is shown as a failure reason; otherwise the tip appears
            // only when it is not blank.
            if (!item.hasOrder) {
                MaintainFailureReason(item.result)
            } else {
                if (item.maintainRecordTip.isNotBlank()) {
                    MaintainTip(item.maintainRecordTip)
                }
            }
        }
    }
}
