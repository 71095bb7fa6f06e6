/*
 * Plays an animated GIF drawable through Coil. PrizeGifIcon passes the fixed prize resource and
 * its modifier to GifResourceImage. GifResourceImage builds a GIF-capable ImageLoader and a
 * request for the resource id, remembers both across recompositions, and hands them to AsyncImage.
 */
package cn.valrorio.shop.pages.home.components

import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import cn.valrorio.shop.R

import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest

/**
 * 奖励动态图标
 */
@Composable
fun PrizeGifIcon(modifier: Modifier = Modifier) {
    GifResourceImage(
        resId = R.drawable.prize,
        modifier = modifier
    )
}

/**
 * 使用 Coil 播放 GIF 资源图片
 */
@Composable
fun GifResourceImage(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val ctx = LocalContext.current
    // The loader is keyed on the context, so it is rebuilt only when LocalContext changes, not on
    // every recomposition.
    val imageLoader = remember(ctx) {
        ImageLoader.Builder(ctx)
            .components {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory()) // API 28+ 用 ImageDecoder
                } else {
                    add(GifDecoder.Factory())          // 旧系统用 GifDecoder
                }
            }
            .build()
    }
    // The request is cached by context and resource id. A different resId builds a new request.
    val request = remember(ctx, resId) {
        ImageRequest.Builder(ctx)
            .data(resId)       // 直接传资源ID
            .build()
    }
    // contentDescription is null, so accessibility services treat the image as decorative.
    AsyncImage(
        model = request,
        contentDescription = null,
        imageLoader = imageLoader,
        modifier = modifier,
        contentScale = contentScale
    )
}
