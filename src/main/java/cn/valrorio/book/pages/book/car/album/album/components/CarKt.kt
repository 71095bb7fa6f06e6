/*
 * Renders the car album's image slots in Compose: a 4:3 card showing one slot's image with a busy
 * overlay, preview, delete and replace controls and a position badge, plus an add-image tile, an
 * empty-state placeholder and a grid wrapper. CarImageCard combines an AlbumImageUi item with its
 * AlbumUploadState and prefers the upload's thumbnail URL over the item's own URL. Taps and image
 * load outcomes go back to the caller through callbacks, so upload progress is never changed here.
 * The card's only local state is whether an image URL exists and whether the thumbnail load has
 * already fallen back to the original URL, both kept with rememberSaveable.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import android.annotation.SuppressLint
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
@SuppressLint("UseKtx")
internal fun CarImageCard(
    item: AlbumImageUi,
    index: Int,
    maxCardHeightDp: Dp,
    showDelete: Boolean,
    showPreview: Boolean,
    clickToUpload: Boolean,
    imageContentScale: ContentScale,
    uploadState: AlbumUploadState,
    onPickImage: (String, Int) -> Unit = { _, _ -> },
    onPreviewImage: ((Int) -> Unit)?,
    onDelete: () -> Unit = {},
    onImageLoadResult: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> }
) {
    // The two error statuses count as busy too, so a failed upload hides the image and shows the
    // spinner overlay just like a pending one.
    val isBusy = uploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
    // The upload thumbnail wins when present; with thumbUrl "" the item's own imageUrl is used.
    val imageUrl = uploadState.thumbUrl.ifEmpty { item.imageUrl }
    // Fallback key for items without an id, e.g. carIndex 2 at index 5 gives "2:5"; it is passed
    // to onImageLoadResult and written to the log.
    val itemId = item.id.ifEmpty { "${item.carIndex}:${index}" }
    val pickType = "car"
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // Keyed on imageUrl, so a new URL recreates this state and re-checks whether there is anything
    // to show.
    val hasImageUrl = rememberSaveable(imageUrl) { mutableStateOf(imageUrl.isNotEmpty()) }
    val showImage = if (isBusy) false else hasImageUrl.value
    // Seeded from uploadState.fallbackUsed but keyed only on item.id and index, so a later change
    // to that field alone does not reset the local flag.
    var imageFallbackUsed by rememberSaveable(item.id, index) { mutableStateOf(uploadState.fallbackUsed) }
    val thumbUrl = uploadState.thumbUrl
    val originalUrl = item.imageUrl
    val hasThumb = uploadState.thumbUrl.isNotEmpty()
    val hasOriginal = item.imageUrl.isNotEmpty()
    val cardRadius = 4.dp
    // After a failed thumbnail load the original image is requested instead.
    val imageRequest = remember(imageUrl, imageFallbackUsed, context) {
        // An empty URL becomes null data rather than a request for an empty string.
        ImageRequest.Builder(context)
            .data((if (imageFallbackUsed) originalUrl else imageUrl).ifEmpty { null })
            .crossfade(false)
            .build()
    }
    // 1.3333334 is a 4:3 width-to-height ratio.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(1.3333334f)
        .clip(RoundedCornerShape(cardRadius))
        .background(colorScheme.surfaceVariant)
        .clickable(onClick = {
            if (!clickToUpload) return@clickable
            val hasShownImage = hasOriginal && showImage
            // A car slot without a displayed image ignores taps while its upload is pending or failed.
            if (pickType == "car" && !hasShownImage
                && setOf("waiting", "uploading", "loaderr", "uperr").contains(uploadState.status)) {
                return@clickable
            }
            onPickImage(pickType, index)
        }))
    {
        if (showImage) {
            AsyncImage(
                model = imageRequest,
                contentDescription = "车辆广告图${index + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = imageContentScale,
                onSuccess = { onImageLoadResult(itemId, index, true, null) },
                onError = { errorState ->
                    val fallbackUsed = imageFallbackUsed
                    if (!fallbackUsed && hasThumb && thumbUrl != originalUrl) {
                        Log.w(
                            "AlbumUpload",
                            "ITEM_THUMB_FALLBACK item=${itemId}:${index} thumbUrl=${thumbUrl} originalUrl=${originalUrl}",
                            errorState.result.throwable
                        )
                        imageFallbackUsed = true
                        return@AsyncImage
                    }
                    onImageLoadResult(itemId, index, false, errorState.result.throwable)
                },
)
        }
        // Drawn after the image so it covers it, although the image is already hidden whenever
        // isBusy is true.
        if (isBusy) {
            Box(modifier = Modifier.fillMaxSize()
                .background(colorScheme.surface.copy(0.7f))
                .blur(1.dp),
contentAlignment = Alignment.Center)
            {
                CircularProgressIndicator(modifier = Modifier.size(18.dp),
color = colorScheme.primary,
strokeWidth = 2.dp)
            }
        }
        Row(modifier = Modifier.align(Alignment.TopEnd)
            .padding(5.dp)
            .size(26.dp)
            .clip(CircleShape)
            .background(colorScheme.primaryContainer.copy(0.6f)),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.Center)
        {
            if (showPreview) {
                // Preview needs a thumbnail that is currently shown; if onPreviewImage is null the
                // tap does nothing.
                if (hasThumb && showImage) {
                    Icon(painter = painterResource(R.drawable.reveal),
contentDescription = "预览",
modifier = Modifier.size(14.dp)
                        .clip(CircleShape)
                        .clickable(onClick = { onPreviewImage?.invoke(index) }),
tint = colorScheme.onPrimary)
                }
            }
            if (showDelete) {
                // Delete is offered only for a slot with an original image URL and no pending or
                // failed upload.
                if (hasOriginal && !isBusy) {
                    Icon(painter = painterResource(R.drawable.delete),
contentDescription = "删除",
modifier = Modifier.size(14.dp)
                        .clip(CircleShape)
                        .clickable(onClick = { onDelete() }),
tint = colorScheme.onPrimary)
                }
            }
        }
        // The badge shows a 1-based position over a fixed total, e.g. index 0 gives "1/9".
        Text(modifier = Modifier.align(Alignment.TopStart)
            .padding(5.dp)
            .clip(CircleShape)
            .background(colorScheme.primaryContainer.copy(0.6f))
            .padding(horizontal = 4.dp, vertical = 0.dp),
text = "${index + 1}/9",
style = MaterialTheme.typography.labelSmall,
color = colorScheme.onPrimary)
        // Because isBusy forces showImage to false, the card-wide tap handler returns early in
        // every busy state, so this button is the only way to pick a replacement image then.
        if (clickToUpload && isBusy) {
            Row(modifier = Modifier.align(Alignment.BottomEnd)
                .padding(5.dp)
                .size(24.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorScheme.primaryContainer.copy(0.6f))
                .clickable(onClick = { onPickImage("car", index) }),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.Center)
            {
                Icon(painter = painterResource(R.drawable.upload_round),
contentDescription = "替换",
modifier = Modifier.size(14.dp),
tint = colorScheme.onPrimary)
            }
        }
    }
}
/**
 * Uses the same 4:3 ratio as CarImageCard, but its width is given by the caller instead of filling
 * the row.
 */
@Composable
internal fun AddImageCard(width: Dp,
onClick: () -> Unit)
{
    Box(modifier = Modifier.width(width)
        .aspectRatio(1.3333334f)
        .clip(RoundedCornerShape(0.dp))
        .clickable(onClick = onClick),
contentAlignment = Alignment.Center)
    {
        Image(painter = painterResource(id = R.drawable.upload_add),
contentDescription = null,
modifier = Modifier.fillMaxSize(),
contentScale = ContentScale.Fit)
    }
}
/**
 * Shown in place of the album when there is nothing to list, at a fixed height of 100dp.
 */
@Composable
internal fun EmptyAlbumRow()
{
    Box(modifier = Modifier.fillMaxWidth()
        .height(100.dp),
contentAlignment = Alignment.Center)
    {
        Image(painter = painterResource(R.drawable.no_data),
contentDescription = null,
modifier = Modifier.size(80.dp))
    }
}
/**
 * Measures the available width with BoxWithConstraints and passes that scope to
 * fourColumnGridContent, which supplies the Int and Dp arguments that content receives.
 */
@Composable
private fun FourColumnGrid(itemCount: Int,
modifier: Modifier = Modifier,
content: @Composable (Int,
Dp) -> Unit)
{
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) { fourColumnGridContent(itemCount, content, this) }
}
