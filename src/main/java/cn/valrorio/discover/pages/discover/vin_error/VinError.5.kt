package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// The photo section's composables: the group with its scrollable thumbnail row,
// a single photo tile with a delete control, and the dashed add-photo tile.
@Composable
private fun PhotoGroup(
    title: String,
    images: List<String>,
    secondaryTextColor: Color,
    sectionColor: Color,
    lineColor: Color,
    borderColor: Color,
    onAddClick: () -> Unit,
    onPreviewClick: (String) -> Unit,
    onDeleteClick: (Int) -> Unit
) {
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp,top = 10.dp,end = 15.dp),
        color = secondaryTextColor,
        fontSize = 13.sp
    )
    // The fixed 70dp height minus the 5dp top and 10dp bottom padding leaves exactly 55dp, the
    // height of each tile.
    Row(
        Modifier
            .fillMaxWidth()
            .height(70.dp)
            .horizontalScroll(rememberScrollState())
            .padding(start = 15.dp,top = 5.dp,end = 15.dp,bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Delete reports the position in the current list, not the URL, so the caller must remove
        // by index from this same list.
        images.forEachIndexed { index, url ->
            PhotoItem(
                url = url,
                onPreviewClick = { onPreviewClick(url) },
                onDeleteClick = { onDeleteClick(index) }
            )
        }

        // The add tile is only offered while fewer than five photos are attached.
        if (images.size < 5) {
            AddPhotoItem(
                sectionColor = sectionColor,
                borderColor = borderColor,
                onClick = onAddClick
            )
        }

        // Adds 25dp of extra scroll room after the last tile, so the row can scroll past it.
        Spacer(
            Modifier
                .width(25.dp)
                .fillMaxHeight()
        )
    }

    HorizontalDivider(color = lineColor, thickness = 0.5.dp)
}

@Composable
private fun PhotoItem(
    url: String,
    onPreviewClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // This 4dp end padding and the add tile's 4dp start padding set the gaps between tiles.
    Box(
        modifier = Modifier
            .padding(start = 0.dp,top = 0.dp,end = 4.dp,bottom = 0.dp)
            .width(73.dp)
            .height(55.dp)
    ) {

        // The delete icon is declared after the image, so it draws on top and takes taps in the
        // top-end corner before the preview click does.
        AsyncImage(
            model = url.thumbnailUrl(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onPreviewClick),
            contentScale = ContentScale.Fit
        )

        Image(
            painter = painterResource(R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(15.dp)
                .clickable(onClick = onDeleteClick)
        )
    }
}

@Composable
private fun AddPhotoItem(
    sectionColor: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    // Padding comes before the background and border, so the 4dp gap stays uncoloured and outside
    // the clickable area.
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .width(73.dp)
            .height(55.dp)
            .background(sectionColor)
            .dashedBorder(borderColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}
