package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun NormalEntryTitle(itemType: String, entry: DetailsCompareEntry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The item type and the name both use nameColor(entry), so they always share one colour.
        Text(
            text = "$itemType →",
            modifier = Modifier.padding(start = 25.dp, end = 10.dp),
            color = nameColor(entry),
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Capped at 250dp and two lines, so long names end in an ellipsis instead of pushing
            // the row wider.
            Text(
                text = displayName(entry),
                modifier = Modifier.widthIn(max = 250.dp),
                color = nameColor(entry),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The tip row, with its 3dp top gap, appears only when the tip has non-whitespace
            // text; an empty or blank tip adds no height.
            if (displayTip(entry).isNotBlank()) {
                Text(
                    text = displayTip(entry),
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .widthIn(max = 250.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
private fun StatusSelectRow(itemType: String, status: String) {
    val waterFire = isWaterFireType(itemType)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Water/fire items offer only two options; spacers keep them centred
        if (waterFire) {
            Spacer(modifier = Modifier.width(40.dp))
        }
        StatusOption("正常", status)
        // Water/fire items skip the 轻微 option, leaving two choices instead of three.
        if (!waterFire) {
            StatusOption("轻微", status)
        }
        // The value passed stays 严重 for both kinds of item; only the label changes, to 异常, for
        // water/fire items, so one stored status backs both wordings.
        StatusOption(
            "严重",
            status,
            label = if (waterFire) "异常" else "严重",
        )
        if (waterFire) {
            Spacer(modifier = Modifier.width(40.dp))
        }
    }
}
