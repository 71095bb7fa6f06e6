package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

/**
 * One answer row: its text input, a horizontally scrolling strip of media thumbnails ending in an
 * upload tile, and, when allowed, a delete action on the right.
 */
@Composable
private fun AnswerEditor(
    answer: AnswerDraft,
    index: Int,
    canDelete: Boolean,
    inputBackground: Color,
    textColor: Color,
    placeholderColor: Color,
    borderColor: Color,
    pressedBackground: Color,
    onDeleteAnswer: () -> Unit,
    onChooseMedia: () -> Unit,
    onPreviewMedia: (String) -> Unit,
    onDeleteMedia: (Int) -> Unit,
) {
    // This source is shared with the upload tile's clickable so its pressed state can be read
    // here. The tile turns off the default indication, so this background is its only press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CourseFormInput(
                answer.content,
                {
                    // Any edit clears the answer's error, so a validation message goes away as
                    // soon as the user changes the text.
                    answer.content = it
                    answer.error = ""
                },
                "回答${index + 1}",
                75.dp,
                false,
                inputBackground,
                textColor,
                placeholderColor,
                borderColor,
                false,
                Modifier.padding(bottom = 10.dp),
            )
            // A fixed 70.dp strip keeps the row height stable however many thumbnails are added.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete passes the thumbnail's position in imgList, not its path. Two identical
                // paths remain separately deletable.
                answer.imgList.forEachIndexed { mediaIndex, path ->
                    MediaThumb(
                        path,
                        { onPreviewMedia(path) },
                        { onDeleteMedia(mediaIndex) },
                    )
                }
                // The upload tile is placed after every thumbnail, so it always sits at the scroll
                // end of the strip.
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(50.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (isPressed) pressedBackground else Color.Transparent)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onChooseMedia,
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Without a delete action the weighted column takes the full row width.
        if (canDelete) {
            // The 75.dp height matches the input height passed above, so the centred delete label
            // lines up with the text field rather than with the whole row.
            Box(
                modifier = Modifier.width(50.dp).height(75.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    "删除",
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.clickable { onDeleteAnswer() },
                )
            }
        }
    }
}
