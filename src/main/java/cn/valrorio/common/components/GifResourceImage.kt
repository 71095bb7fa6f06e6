/*
 * Shows an animated drawable resource through Coil's AsyncImage. It builds its own ImageLoader
 * with a GIF decoder and a request for the resource id, and remembers both so that recomposition
 * reuses them.
 */
package cn.valrorio.common.components

import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest

@Composable
fun GifResourceImage(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    val imageLoader = androidx.compose.runtime.remember(context) {
        ImageLoader.Builder(context)
            .components {
                // API 28 and up decodes animation with the platform ImageDecoder, while older
                // devices fall back to Coil's GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }
    // The request is keyed on resId, so a different resource builds a new request and otherwise
    // the same object is kept.
    val request = androidx.compose.runtime.remember(context, resId) {
        ImageRequest.Builder(context)
            .data(resId)
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        imageLoader = imageLoader,
        modifier = modifier,
        contentScale = contentScale
    )
}
