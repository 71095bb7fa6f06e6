package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb

// Content of the image grid: lays out the thumbnails in rows of five, with an add tile
// and delete controls when editable.
@Composable
    fun BoxWithConstraintsScope.imageGridContent(
        editable: Boolean,
        images: List<String>,
        onUploadClick: () -> Unit,
        onImageClick: (Int) -> Unit,
        onDeleteClick: (Int) -> Unit,
    ) {
        val spacing = 8.dp
        val gridSize = maxWidth
        // Five tiles share the width with four gaps between them, e.g. a 360dp width gives (360 -
        // 32) / 5 = 65.6dp per tile.
        val itemSize = (gridSize - spacing * 4f) / 5f
        // The add tile disappears once 10 images exist, so editing offers at most 10.
        val showUpload = editable && images.size < 10
        val itemCount = images.size + (if (showUpload) 1 else 0)
        // Rounds up, so 7 images plus the add tile (8 items) take 2 rows; with no images and not
        // editable, no rows are drawn.
        val rowCount = itemCount.div(5).plus(if (itemCount % 5 != 0) 1 else 0)
        Column(modifier = Modifier.fillMaxWidth()) {
            repeat(rowCount) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (row == 0) 0.dp else spacing),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Slots past the last item emit nothing, so a short final row stays
                    // left-aligned at the same tile positions.
                    repeat(5) { col ->
                        val index = row * 5 + col
                        if (index < images.size) {
                            Box(
                                modifier = Modifier.size(itemSize),
                                contentAlignment = Alignment.TopEnd,
                            ) {
                                ImageThumb(
                                    images[index],
                                    modifier = Modifier.clickable {
                                        onImageClick(index)
                                    },
                                    width = itemSize,
                                    height = itemSize,
                                )
                                // Drawn after the thumbnail so the delete icon sits on top in the
                                // top-right corner.
                                if (editable) {
                                    Image(
                                        painterResource(R.drawable.delete_red),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(17.5.dp)
                                            .clickable { onDeleteClick(index) },
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                        } else if (index == images.size && showUpload) {
                            // The add tile takes the slot right after the last image; its click is
                            // always enabled here because showUpload requires editable.
                            Image(
                                painterResource(R.drawable.upload_img),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(itemSize)
                                    .clickable(
                                        enabled = editable,
                                        onClick = onUploadClick,
                                    ),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }
        }
    }
