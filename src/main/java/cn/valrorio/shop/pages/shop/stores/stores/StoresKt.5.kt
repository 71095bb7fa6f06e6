package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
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
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Dropdown-style selector label with a trailing arrow. With alignStart the row hugs the start
 * edge; otherwise its content is centred.
 */
@Composable
private fun SelectorItem(
    text: String,
    onClick: () -> Unit,
    alignStart: Boolean = false
) {
    // Press settings follow alignStart. Left-aligned items use PressPosition.Left, only the right
    // side and a 15.dp region. Centred items use both sides and a 0.dp region. The press colour is
    // transparent.
    Row(
        modifier = Modifier
            .height(40.dp)
            .pressEffectClickable(
                pressPosition = if (alignStart) PressPosition.Left else PressPosition.Normal,
                pressSides = if (alignStart) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                regionWidth = if (alignStart) 15.dp else 0.dp,
                pressColor = Color.Transparent,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (alignStart) Arrangement.Start else Arrangement.Center
    ) {
        // Kept to one line with an ellipsis so long text stays on the arrow's row.
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Decorative arrow, so it has no content description.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 3.dp)
                .size(10.dp)
        )
    }
}
