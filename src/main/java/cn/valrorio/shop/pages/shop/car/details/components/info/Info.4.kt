package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

/**
 * Opens the banner at the tapped image's own index, with group ranges taken from the counts of
 * each list.
 */
@Composable
private fun infoImagesItem(
    images: List<String>,
    photos: List<String>,
    extras: List<String>,
    gf: List<String>,
    pf: List<String>,
    bannerClick: (List<String>, InfoBannerUpdate?) -> Unit
) {
    val photoCount = photos.size
    // Ranges index the combined list passed as imgs: photos from 0, extras right after, gf and pf
    // counted back from its end. E.g. 3 photos, 2 extras, 1 gf, 2 pf in 8 images give 0..2, 3..4,
    // 5..5, 6..7; an empty group gets end = start - 1, such as 0..-1.
    val photoClick = androidx.compose.runtime.remember(photos, extras, gf, pf, bannerClick) {
        { imgs: List<String>, index: Int ->
            bannerClick(
                imgs,
                InfoBannerUpdate(
                    targetPage = index,
                    photoRange = InfoBannerRange(0, photoCount - 1),
                    extraRange = InfoBannerRange(photoCount, photoCount + extras.size - 1),
                    gfRange = InfoBannerRange(imgs.size - pf.size - gf.size, imgs.size - pf.size - 1),
                    pfRange = InfoBannerRange(imgs.size - pf.size, imgs.size - 1)
                )
            )
        }
    }
    ImageSection(
        "瑕疵细节",
        images,
        4,
        false,
        photoCount,
        photoClick
    )
}

@Composable
private fun infoCarPhotosItem(
    images: List<String>,
    photos: List<String>,
    extras: List<String>,
    gf: List<String>,
    pf: List<String>,
    bill: InfoBill,
    uinfo: InfoUinfo,
    bannerClick: (List<String>, InfoBannerUpdate?) -> Unit
) {
    val photoCount = photos.size
    val photoClick = androidx.compose.runtime.remember(photos, extras, gf, pf, bannerClick) {
        { imgs: List<String>, index: Int ->
            bannerClick(
                imgs,
                InfoBannerUpdate(
                    targetPage = photoCount + 1 + index,
                    photoRange = InfoBannerRange(0, photoCount - 1),
                    extraRange = InfoBannerRange(photoCount, photoCount + extras.size - 1),
                    gfRange = InfoBannerRange(imgs.size - pf.size - gf.size, imgs.size - pf.size - 1),
                    pfRange = InfoBannerRange(imgs.size - pf.size, imgs.size - 1)
                )
            )
        }
    }
    // Keyed on bill, uinfo and bannerClick so the same lambda is kept across recompositions until
    // one of them changes.
    val actionClick = androidx.compose.runtime.remember(bill, uinfo, bannerClick) {
        { }
    }
    ImageSection(
        "车辆照片",
        images,
        1,
        false,
        photoCount,
        photoClick,
        bill.billType == "新车",
        actionClick
    )
}

/**
 * Writing the state causes whatever reads it to recompose and hide the sheet.
 */
private fun infoDismissAction(showSheet: androidx.compose.runtime.MutableState<Boolean>) {
    showSheet.value = false
}

/**
 * 轮播图Banner组件
 *
 * 图片切换动效为{@link HorizontalPager}自带，效果为：左右滑动。
 *
 */
@Composable
private fun InfoBanner(
    images: List<InfoBannerItem>,
    pagerState: PagerState,
    showSwipe: Boolean,
    showSold: Boolean,
    billState: String,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onImageClick: (InfoBannerItem) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(281.25.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // The pager is only composed for a non-empty list, so bannerPageContent never indexes into
        // an empty one.
        if (images.isEmpty()) {
            Image(
                painter = painterResource(R.drawable.empty),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                bannerPageContent(images, onImageClick, this, page)
            }
        }

        // The share and download bar replaces the plain page counter; the two are never shown
        // together.
        if (showSwipe) {
            bannerUpdate(
                images = images,
                pagerState = pagerState,
                onShare = onShare,
                onDownload = onDownload
            )
        } else {
            // With at most one image the pager's page is not read, so the label stays at 1.
            Text(
                text = if (images.size <= 1) "1/${images.size}" else "${pagerState.currentPage + 1}/${images.size}",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color(0x4D000000))
                    .padding(horizontal = 9.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 13.sp
            )
        }

        // Drawn last in the Box so it sits above the pager and the counter; it needs both the flag
        // and the "已售" state.
        if (showSold && billState == "已售") {
            Image(
                painter = painterResource(R.drawable.yishou),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 30.dp)
                    .size(120.dp)
            )
        }
    }
}

@Composable
private fun BoxScope.bannerUpdate(
    images: List<InfoBannerItem>,
    pagerState: PagerState,
    onShare: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 30.dp)
            .height(30.dp)
            .width(160.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color(0x99000000)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        BannerAction(
            text = "分享",
            icon = R.drawable.share1,
            onClick = onShare,
            modifier = Modifier.weight(1f)
        )
        Box(
            modifier = Modifier
                .width(0.5.dp)
                .height(12.5.dp)
                .background(Color(0xFF8B8B8B))
        )
        // The counter falls back to "0/0" instead of reading the pager when nothing is shown.
        BannerAction(
            text = if (images.isEmpty()) "0/0" else {
                "${pagerState.currentPage + 1}/${images.size}"
            },
            icon = R.drawable.shop_img,
            onClick = onDownload,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun bannerPageContent(
    images: List<InfoBannerItem>,
    onImageClick: (InfoBannerItem) -> Unit,
    pageScope: PagerScope,
    page: Int
) {
    when (val imageSource = images[page].imageSource) {
        is ImageSource.Network -> AsyncImage(
            model = imageSource.url,
            contentDescription = "car pic",
            modifier = Modifier
                .fillMaxSize()
                .clickableWithoutRipple {
                    // Reads the item again when tapped rather than capturing it while the page is
                    // composed.
                    onImageClick(images[page])
                },
            contentScale = ContentScale.Crop
        )

        is ImageSource.Local -> Image(
            painter = painterResource(imageSource.resId),
            contentDescription = "car pic",
            modifier = Modifier
                .fillMaxSize()
                .clickableWithoutRipple {
                    onImageClick(images[page])
                },
            contentScale = ContentScale.Crop
        )
    }
}
