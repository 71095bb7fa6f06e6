package cn.valrorio.book.pages.book.car.album.album.components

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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Lays out the title row with its tip, the description line and the video grid.
@Composable
private fun CarVideoSection(
    title: String,
    tip: String,
    desc: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp
            )
            // A tip that is empty or only whitespace hides the bracketed text. A shown tip is
            // trimmed first, so " front " renders as "(front)".
            if (tip.trim().isNotBlank()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(10f).sp,
                )
            }
        }

        // Only the blank check uses the trimmed text. The description itself is rendered exactly
        // as given.
        if (desc.trim().isNotBlank()) {
            Text(
                text = desc,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(12f).sp,
                lineHeight = displayService.getFontSize(14f).sp,
            )
        }

        // The grid gets one column and the item is told lastIndex 0, so it lays out a single
        // video. An upload overlay is attached only while uploading, and is null otherwise. When
        // the upload failed, the overlay's first and fourth arguments turn false, but the progress
        // value is still passed through.
        FourColumnGrid(
            columns = 1,
            modifier = Modifier.padding(top = 10.dp)
        ) { index, gap ->
            VideoItem(
                filePath = videoUrl,
                index = index,
                lastIndex = 0,
                spacing = gap,
                onClick = onVideoTap,
                onLongPress = null,
                uiState = AlbumUiState(uploadOverlay = if(uploading) AlbumUploadOverlay(!uploadFailed, uploadProgress, null, !uploadFailed) else null),
            )
        }
    }
}
