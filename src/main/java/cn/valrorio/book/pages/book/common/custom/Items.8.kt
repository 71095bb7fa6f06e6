package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun CustomItemsRow(
    item: CustomItemsOption,
    selected: Boolean,
    muti: Boolean,
    onClick: () -> Unit
) {
    // The whole column is clickable, so taps on the name, icon or padding all call onClick; the
    // caller owns the selected state.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 15.dp,  bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // weight(1f) gives the name the width left after the icon, so a long name is cut to
            // one line with an ellipsis instead of pushing the icon out.
            Text(
                text = item.getItemName(),
                modifier = Modifier
                    .weight(1.0f)
                    .padding(start = 17.5.dp, end = 10.dp),
                color = colorResource(id = if (selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Multi-choice rows swap between two drawables to show state. Single-choice rows
            // always use the check drawable and show state only through the alpha below.
            val icon = if (muti) {
                if (!selected) {
                    R.drawable.toggle_bg
                } else {
                    R.drawable.toggle_check
                }
            } else {
                R.drawable.check
            }
            // An unselected single-choice row keeps the icon's space but hides it
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.padding(end = 17.5.dp).size(20.dp).then(
                    if (!muti && !selected) Modifier.alpha(0.0f) else Modifier
                )
            )
        }

        // Each row draws its own divider under its content.
        CustomItemsDividerLine(colorResource(R.color.color_DCDCDC))
    }
}
