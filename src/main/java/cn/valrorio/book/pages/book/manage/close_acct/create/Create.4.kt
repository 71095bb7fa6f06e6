package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Date range block of the close-account create screen: a label row above a
// start and end date box with a dash between them.
@Composable
private fun DateRangeBlock(
    index: String,
    highlight: String,
    suffix: String,
    range: CloseDateRange,
    redColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    boxBackground: Color,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 47.5.dp, end = 15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // All three label parts use the same 15f size through getDisplayService, so the
            // sentence reads at one size.
            Text(index, color = textColor, fontSize = getDisplayService().getFontSize(15f).sp)
            Text(
                highlight,
                modifier = Modifier.padding(start = 2.dp),
                color = redColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(suffix, color = textColor, fontSize = getDisplayService().getFontSize(15f).sp)
        }
        // Both boxes have weight 1f, so they split the width left over after the dash equally.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The second argument is true only when the start date is blank and the end date is
            // filled. When both dates are blank or both are filled, neither box gets it.
            DateBox(
                range.sdate,
                range.sdate.isBlank() && range.edate.isNotBlank(),
                textColor,
                secondaryTextColor,
                boxBackground,
                redColor,
                onStartClick,
                Modifier.weight(1f)
            )
            Text(
                "-",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            // This mirrors the start box: it is true only when the start date is filled and the
            // end is blank. At most one of the two boxes is ever flagged.
            DateBox(
                range.edate,
                range.sdate.isNotBlank() && range.edate.isBlank(),
                textColor,
                secondaryTextColor,
                boxBackground,
                redColor,
                onEndClick,
                Modifier.weight(1f)
            )
        }
    }
}
