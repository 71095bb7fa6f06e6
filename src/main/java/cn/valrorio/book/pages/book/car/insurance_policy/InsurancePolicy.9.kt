package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload

@Composable
private fun InsurancePolicyImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        columns = GridCells.Fixed(5),
        contentPadding = PaddingValues(
            start = if (imgList.isEmpty()) 10.dp else 0.dp,
            top = 17.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        itemsIndexed(
            items = imgList,
            key = { index, item -> "$index-$item" },
        ) { index, item ->
            ImageItem(
                url = item,
                index = index,
                onPreview = onPreview,
                onDelete = onDelete,
            )
        }

        itemsIndexed(
            items = pendingImages,
            key = { index, item -> "pending-${item.uploadId}" },
        ) { index, item ->
            PendingImageItem(
                upload = item,
                index = index,
                onRetry = onRetry,
            )
        }

        // The upload tile is offered only while fewer than five images are present
        if (imgList.size + pendingImages.size < 5) {
            // Pending uploads count toward the limit, so at most four tiles plus this one fill the
            // five-column row.
            item(key = "upload") {
                Image(
                    painter = painterResource(id = R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clickable { onChoose() },
                )
            }
        }
    }
}

@Composable
private fun InsurancePolicyLinkEditor(
    link: String,
    type: String,
    onPaste: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        // A single item, so nothing here actually scrolls as a list.
        item {
            linkEditorItem(
                onPaste,
                link,
                type,
            )
        }
    }
}
