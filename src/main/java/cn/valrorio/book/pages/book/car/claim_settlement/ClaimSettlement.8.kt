package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload
import coil.compose.AsyncImage

// Image editor that lays out existing, pending and upload cells in rows of five.
@Composable
private fun ClaimSettlementImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreviewImageTap: (String) -> Unit,
    onDeleteImageTap: (Int) -> Unit,
    onChooseImageTap: () -> Unit,
    onRetryImageTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cells are ordered existing, then pending, then the upload cell, so the upload cell
        // always comes last.
        val imageCells = buildList {
            // This index is the position in imgList, and the delete callback receives that
            // position.
            imgList.forEachIndexed { index, imageUrl ->
                add(ClaimImageCell.Existing(index, imageUrl))
            }
            addAll(pendingImages.map { ClaimImageCell.Pending(it) })
            // The upload cell is added only while existing plus pending images total fewer than
            // 30. With 28 existing and 2 pending, no upload cell is shown, so no more images can
            // be chosen.
            if (imgList.size + pendingImages.size < 30) {
                add(ClaimImageCell.Upload)
            }
        }

        // Rows hold at most five cells, and the last row may be shorter. For example, 12 cells
        // make rows of 5, 5 and 2, and the short row stays left-aligned.
        val imageCellRows = imageCells.chunked(5)
        imageCellRows.forEachIndexed { rowIndex, rowCells ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(top = if (rowIndex == 0) 17.dp else 5.dp)
            ) {
                // Only cells after the first get a 5dp start gap, so a full row is 5 × 62 + 4 × 5
                // = 330dp wide.
                rowCells.forEachIndexed { cellIndex, cell ->
                    Box(
                        contentAlignment = Alignment.TopEnd,
                        modifier = Modifier
                            .padding(start = if (cellIndex == 0) 0.dp else 5.dp)
                            .size(62.dp)
                    ) {
                        when (cell) {
                            is ClaimImageCell.Existing -> {
                                // Only the thumbnail request carries the query suffix. The preview
                                // callback gets the bare url.
                                AsyncImage(
                                    model = cell.url + "?x-oss-process=style/suoluetu",
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(4.dp))
                                        .clickable { onPreviewImageTap(cell.url) }
                                )
                                // The delete icon is drawn after the thumbnail in a TopEnd box, so
                                // it sits on top of the corner and takes taps there.
                                Image(
                                    painter = painterResource(id = R.drawable.delete_red),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(17.5.dp)
                                        .clickable { onDeleteImageTap(cell.index) }
                                )
                            }

                            is ClaimImageCell.Pending -> {
                                CoordinatedImageUploadCell(
                                    upload = cell.upload,
                                    modifier = Modifier.fillMaxSize(),
                                    onRetryClick = onRetryImageTap
                                )
                            }

                            ClaimImageCell.Upload -> {
                                Image(
                                    painter = painterResource(id = R.drawable.upload_img),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clickable { onChooseImageTap() }
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}
