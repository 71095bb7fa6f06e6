package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// A tappable row that shows an edit icon, a permission label and a toggle image
// reflecting canEdit, with a divider below it.
@Composable
private fun PaytypeEditToggleRow(canEdit: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable {
                onClick()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pins the icon and label to the left and the toggle to the right, each inset
        // 15dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.item_edit),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(modifier = Modifier.width(7.5.dp))
                Text(
                    text = "允许其他合伙人自定义账户",
                    color = colorResource(id = R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The toggle image only shows the state: toggle2 when canEdit is true, toggle1
            // otherwise. It has no click handler, so taps go to the enclosing Column, and the
            // image changes only when the caller passes a new canEdit.
            Image(
                painter = painterResource(id = if (canEdit) R.drawable.toggle2 else R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .width(45.5.dp)
                    .height(27.5.dp),
            )
        }
        HorizontalDivider(
            color = colorResource(id = R.color.color_DCDCDC),
            thickness = 0.5f.dp,
        )
    }
}
