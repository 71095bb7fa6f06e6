package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// Composables that draw a single selectable contact row in the contract filter list,
// together with the avatar it shows.

@Composable
internal fun ContractFilterContactRow(
    contact: ContractFilterContact,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the avatar and name all width left over after the check mark.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 20.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContractFilterAvatar(portrait = contact.portrait)
            // Falls back to name when realname is blank. Capped at 220dp on one line with an
            // ellipsis, so long names never push the check mark out.
            Text(
                text = contact.realname.ifBlank { contact.name },
                modifier = Modifier
                    .padding(start = 10.dp)
                    .widthIn(max = 220.dp),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }

        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 25.dp)
                    .size(20.dp)
            )
        }
    }

    // The divider is emitted beside the row, not inside it, so it lands below the row only when
    // the caller stacks children vertically.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

@Composable
private fun ContractFilterAvatar(portrait: String) {
    Box(
        modifier = Modifier.size(31.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 31dp background sits behind a 28dp circular avatar, leaving a 1.5dp ring visible on
        // each side.
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(31.dp),
            contentScale = ContentScale.Fit
        )
        // A blank or whitespace-only portrait becomes null, so Coil shows the fallback drawable
        // instead of attempting a request for an empty address; placeholder and error use the same
        // image.
        AsyncImage(
            model = portrait.trim().ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape),
            placeholder = painterResource(id = R.drawable.portrait),
            error = painterResource(id = R.drawable.portrait),
            fallback = painterResource(id = R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
    }
}
