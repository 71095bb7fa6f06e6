package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.user.R
import coil.compose.AsyncImage

/**
 * Editor for one answer: text field, thumbnails for the given images and audios, then a toolbar.
 * Media removal passes the URL string itself, so duplicate URLs reach the callback identically.
 */
@Composable
private fun AnswerEditor(
    draft: AnswerDraft,
    imgs: List<String>,
    audios: List<String>,
    onContentChange: (String) -> Unit,
    onAudio: (Int) -> Unit,
    onImg: () -> Unit,
    onPreview: (String) -> Unit,
    onRemoveImg: (String) -> Unit,
    onRemoveAudio: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F7FA))
            .padding(horizontal = 15.dp)
    ) {
        BasicTextField(
            value = draft.content, onValueChange = { draft.content = it },
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 20.dp)
                .background(Color.White, RoundedCornerShape(4.dp)).padding(12.dp),
            textStyle = TextStyle(fontSize = 14.sp, color = HeiseColor),
            enabled = true,
            decorationBox = { inner ->
                Box {
                    // The hint shows only while the text is empty; inner() is emitted after it so
                    // the typed text and cursor draw on top.
                    if (draft.content.isEmpty()) {
                        Text("请输入答案内容", fontSize = 14.sp, color = HuiseColor)
                    }
                    inner()
                }
            },
        )
        // The thumbnail row is emitted only when there is at least one image or audio, so empty
        // lists add no blank row.
        if (imgs.isNotEmpty() || audios.isNotEmpty()) {
            Row {
                imgs.forEach { img ->
                    MediaThumb(img, onPreview = { onPreview(img) }, onDelete = { onRemoveImg(img) })
                }
                // Audio thumbnails get an empty preview action; tapping them does nothing and only
                // deletion works.
                audios.forEach { audio ->
                    MediaThumb(audio, onPreview = {}, onDelete = { onRemoveAudio(audio) })
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.audio_play),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 75.dp, height = 30.dp)
                    .border(1.dp, Color(0xFFE5E5EA), RoundedCornerShape(100.dp))
                    .clip(RoundedCornerShape(100.dp))
                    .clickable { onAudio(30) },
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(20.dp))
            Image(
                painter = painterResource(R.drawable.add_img_blue),
                contentDescription = null,
                modifier = Modifier.size(22.dp).clickable { onImg() },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun MediaThumb(url: String, onPreview: () -> Unit, onDelete: () -> Unit) {
    // Padding precedes size, so each thumb takes 65dp in the row. The 50dp image sits at
    // CenterStart inside 55dp, leaving a 5dp margin so the TopEnd delete badge overlaps its
    // corner.
    Box(
        modifier = Modifier.padding(end = 10.dp).size(55.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).size(50.dp)
                .clip(RoundedCornerShape(4.dp)).clickable { onPreview() },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = thumbnail(url), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // Non-image media (audio) gets a play icon over its thumbnail
            if (!isImageUrl(url)) {
                Image(
                    painter = painterResource(R.drawable.audio_play), contentDescription = null,
                    modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit,
                )
            }
        }
        // Declared after the image box so the delete badge draws above it and receives taps first.
        Image(
            painter = painterResource(R.drawable.delete_red), contentDescription = null,
            modifier = Modifier.size(15.dp).clickable { onDelete() }, contentScale = ContentScale.Fit,
        )
    }
}
