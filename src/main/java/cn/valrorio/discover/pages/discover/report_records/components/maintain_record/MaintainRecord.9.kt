package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Combined row: portrait with the user's name and a date on the left,
// a trailing text with an icon on the right.
@Composable
private fun MaintainRecordCombinedRow(
    user: MaintainRecordUser,//用户信息
    date: String,
    text: String,
    textColor: Color,
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier
){
    Row (
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = modifier.fillMaxWidth()
    ){

        // weight(1f) measures this group after the trailing row, so the trailing text and icon
        // keep their natural width and the name column only gets what is left. Removing it lets a
        // long name push the icon off screen.
        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.weight(1f)
        ){
            MaintainRecordPortrait(user = user)
            Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ){
                // Name and date are each held to one line and ellipsized, which only takes effect
                // because the weighted parent bounds their width.
                Text(
                    text = user.name,
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = date,
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        }

        // The 8dp start padding keeps a gap from the left group even when the name fills its
        // share.
        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(start = 8.dp)
        ) {
            // This text has no line limit, so a long value wraps instead of being cut.
            Text(
                text = text,
                color = textColor,
                fontSize = displayService.getFontSize(13f).sp,
                modifier = Modifier.padding(end = 8.dp)
            )
            // A null contentDescription makes accessibility services skip the icon.
            Image(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier.size(17.dp)
            )
        }


    }
}
