package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// Card for one notepad entry; highlighted while pressed or while navigationPressed is set.
// Shows at most five images.
@Composable
fun NotepadListItemCard(
    item: NotepadUiItem,
    navigationPressed: Boolean = false,
    onTap: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition and the pressed state is
    // not lost mid-press.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()
    // The same interaction source feeds clickable below, so pressed tracks touches on this card;
    // indication is null there, so this background swap is the only press feedback.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(
                colorResource(
                    if (pressed.value || navigationPressed) R.color.color_pressed
                    else R.color.color_FFFFFF
                ),
                RoundedCornerShape(6.dp)
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onTap)
            .padding(horizontal = 15.dp, vertical = 12.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item.isAlarm) {
                Icon(
                    code = "\uead3",
                    fontSize = 15f,
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.padding(end = 7.5.dp)
                )
            }
            // Weight 1f lets the title take the width left after the optional alarm icon, and a
            // long name is cut to one line with an ellipsis instead of pushing the row wider.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                lineHeight = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The date is always shown, even when empty, so every card keeps at least the title and
        // date lines.
        Text(
            text = item.dateStr,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Start
        )

        // Whitespace-only content is skipped too, so no empty block or extra 10dp gap appears
        // between the date and the images.
        if (item.content.isNotBlank()) {
            Text(
                text = item.content,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The FlowRow is left out entirely when there are no images, so the card ends at the date
        // or content without a trailing 10dp gap.
        if (item.imgList.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                // Extra images beyond five are dropped without any count or marker; each is a
                // fixed 50dp square cropped to fill, so sources of any aspect ratio tile evenly.
                item.imgList.take(5).forEach { img ->
                    AsyncImage(
                        model = normalizeNotepadImageSrc(img),
                        contentDescription = null,
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
