package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R
import java.util.Date
import kotlin.text.isNotBlank

@Composable
private fun ApplyCard(
    item: ApplyItem,
    sending: Boolean,
    onAgree: (ApplyItem) -> Unit,
    onReject: (ApplyItem) -> Unit,
    onPhoneClick: (String) -> Unit
) {
    // Clip comes before the background so the white fill takes the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.colorWhite))
            .padding(15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text(item.name, color = colorResource(R.color.color_0F0F0F), fontSize = displayService.getFontSize(17f).sp, lineHeight = displayService.getFontSize(19f).sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.phone, color = colorResource(R.color.color_0F0F0F), fontSize = displayService.getFontSize(14f).sp, lineHeight = displayService.getFontSize(16f).sp)
                    // Modifier order matters here. The clip and border come first so the outline
                    // is rounded. `clickable` sits before the inner padding, so the padding ring
                    // is part of the tap target. The background is added after the padding, so it
                    // fills only the area inside it.
                    Text(
                        text = stringResource(R.string.import_contact),
                        color = colorResource(R.color.color_555E7A),
                        fontSize = displayService.getFontSize(11f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        modifier = Modifier
                            .padding(start = 15.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .border(1.dp, colorResource(R.color.color_90E4FF), RoundedCornerShape(2.dp))
                            .clickable { onPhoneClick(item.phone) }
                            .padding(horizontal = 5.dp, vertical = 0.5.dp)
                            .background(colorResource(R.color.color_F2FDFF))
                    )
                }
            }
            // Status 1 is the only state with live actions; both pills receive `sending`, so agree
            // and reject are gated together while a request is pending.
            if (item.status == 1) {
                ApplyPill(R.drawable.agree_icon, R.color.color_48A62B, R.color.color_E9FFE0, R.string.agree, sending) { onAgree(item) }
                Spacer(Modifier.width(10.dp))
                ApplyPill(R.drawable.reject_icon, R.color.color_E41313, R.color.color_FFE6E6, R.string.reject, sending) { onReject(item) }
            } else {
                // Display-only pill: status 2 gets the grey "already agreed" style, and every
                // other non-1 value, including unknown codes, gets the red "rejected" style.
                ApplyPill(
                    iconRes = 0,
                    textColor = if (item.status == 2) R.color.color_999999 else R.color.color_E41313,
                    bg = if (item.status == 2) R.color.color_F0F0F0 else R.color.color_FFE6E6,
                    text = if (item.status == 2) R.string.already_agreed else R.string.rejected,
                    enabled = false
                ) {}
            }
        }
        HorizontalDivider(Modifier.padding(top = 10.dp), color = colorResource(R.color.color_D8D8D8))
        // `updatedAt` is read as epoch milliseconds by `Date(long)`, and it is what is shown as
        // the apply date.
        Text(
            "${getString(R.string.apply_date)}: ${dateFormat.format(Date(item.updatedAt))}",
            modifier = Modifier.padding(top = 10.dp),
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_A8A8A8)
        )
    }
}

@Composable
private fun ApplyButton(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Caller modifiers are applied first, so a size they set takes precedence over the 35dp
    // height, and their padding falls outside the clipped fill.
    Box(
        modifier
            .height(35.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(17f).sp
        )
    }
}

@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(CircleShape)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // A blank URL draws no image, leaving the grey circle with its border as the placeholder.
        if (url.isNotBlank()) ImageThumb(url, Modifier.fillMaxSize(), radius = 50.dp, contentScale = ContentScale.Crop)
    }
}
