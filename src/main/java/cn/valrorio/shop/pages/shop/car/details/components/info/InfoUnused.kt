/*
 * Builds the rows of a car-details lazy list and several composables that fill them: a banner
 * pager, report cards and image sections. The top-level builder adds its items in a fixed order.
 * bill.customizedImg chooses between up to four grouped image sections, each added only when
 * non-empty, and a single visible-images section. The LazyListScope helpers each add one item
 * whose click handlers are remembered, keyed on the lists they read. The two image-section
 * composables work out where each sub-list sits inside the combined list that is clicked, and pass
 * those index ranges on in an InfoBannerUpdate.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.ImageThumb
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.draw.alpha
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.Brush
import cn.valrorio.shop.utils.safeAsyncImageModel
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Builds the items of the details LazyColumn.
fun lambda90Lambda83Lambda82(
    bill: InfoBill,
    routeImages: List<InfoRenderImageItem>,
    getBaseImages: List<InfoRenderImageItem>,
    getCombinedServiceImages: List<InfoRenderImageItem>,
    getDeductImages: List<InfoRenderImageItem>,
    getVisibleImages: List<InfoRenderImageItem>,
    getVideoUrl: List<InfoRenderImageItem>,
    pagerState: PagerState,
    canLoadMore: Boolean,
    imageLoading: Boolean,
    loadNextPage: () -> Unit,
    openPage: (String, Map<String, Any>?) -> Unit,
    videoPosterImages: List<InfoRenderImageItem>,
    imageOne: List<InfoRenderImageItem>,
    imageTwo: List<InfoRenderImageItem>,
    qrCodeDialogShow: Boolean,
    infoPriceState: InfoPriceState,
    uinfo: InfoUinfo,
    httpScope: CoroutineScope,
    lazyColumnScope: LazyListScope
): Unit {
    // The first two items are always added, whatever the bill holds. Each call is given the item
    // scope, the current composer and a 0 flag.
    lazyColumnScope.item {
        lambda90Lambda83Lambda82Lambda58(
            getVideoUrl,
            pagerState,
            canLoadMore,
            imageLoading,
            bill,
            loadNextPage,
            openPage,
            getCombinedServiceImages,
            videoPosterImages,
            imageOne,
            imageTwo,
            this,
            currentComposer,
            0
        )
    }
    // Always second. It receives the price state, the QR dialog flag, uinfo and the coroutine
    // scope.
    lazyColumnScope.item {
        lambda90Lambda83Lambda82Lambda70(
            bill,
            qrCodeDialogShow,
            infoPriceState,
            uinfo,
            openPage,
            httpScope,
            this,
            currentComposer,
            0
        )
    }
    // When customizedImg is true, up to four sections follow in this fixed order: route, base,
    // combined service, deduct. Each is skipped if its list is empty, and each also receives the
    // combined service images.
    if (bill.customizedImg && routeImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda72(
                routeImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    if (bill.customizedImg && getBaseImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda74(
                getBaseImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    // Here the combined service images are both the section's own list and the shared second
    // argument.
    if (bill.customizedImg && getCombinedServiceImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda76(
                getCombinedServiceImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    if (bill.customizedImg && getDeductImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda78(
                getDeductImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                this,
                currentComposer,
                0
            )
        }
    }
    // This branch excludes the four above. With customizedImg false, only the visible images show,
    // even if routeImages is non-empty. It is the only section that also gets bill and uinfo.
    if (!bill.customizedImg && getVisibleImages.isNotEmpty()) {
        lazyColumnScope.item {
            lambda90Lambda83Lambda82Lambda81(
                getVisibleImages,
                getCombinedServiceImages,
                videoPosterImages,
                imageOne,
                imageTwo,
                openPage,
                bill,
                uinfo,
                this,
                currentComposer,
                0
            )
        }
    }
    // Two 10dp spacers always end the list, giving a 20dp bottom gap.
    lazyColumnScope.item { Spacer(modifier = Modifier.height(10.dp)) }
    lazyColumnScope.item { Spacer(modifier = Modifier.height(10.dp)) }
}

// Lazy list items of the Info screen: the banner, the price and report cards,
// and the image sections.

private fun LazyListScope.bannerItem(
    list: List<InfoBannerItem>,
    pager: PagerState,
    isNew: Boolean,
    loggedIn: Boolean,
    bill: InfoBill,
    onToggle: () -> Unit,
    openPage: (String, Map<String, Any>) -> Unit,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
) {
    // Adds one banner item. The download and item-click handlers are remembered, keyed on what
    // they read, so they are rebuilt only when bill, openPage or a list changes.
    item {
        val saleStatus = bill.saleStatus
        val onDownload = remember(bill, openPage) {
            {
                // With no car images, the download tap does nothing instead of opening an empty
                // download page.
                if (bill.carImg.list.isNotEmpty()) {
                    openPage("pages/shop/car/download/download", mapOf("imgList" to bill.carImg.list.toRouteList()))
                }
            }
        }
        val onItemClick = remember(bill, openPage, carList, bodyList, tireList, policyList) {
            { item: InfoBannerItem ->
                if (item.type == "video") {
                    openVideo(bill, openPage, item.videoUrl)
                } else {
                    openImagePreview(carList, bodyList, tireList, policyList, openPage, item.url, 1)
                }
            }
        }

        InfoBanner(list, pager, isNew, loggedIn, saleStatus, onToggle, onDownload, onItemClick)
    }
}

/**
 * The count passed is carList.size, not the size of list; the click handler is shared with the
 * other two report sections.
 */
private fun LazyListScope.saleImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        ImageSection("车况报告", list, 2, false, total, onClick)
    }
}

/**
 * Differs from saleImageItem only in its title and the number 3 passed to ImageSection.
 */
private fun LazyListScope.finishImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        ImageSection("整备报告", list, 3, false, total, onClick)
    }
}

/**
 * Same as the other report sections, but with number 1 and the boolean argument set to true.
 */
private fun LazyListScope.sceneImageItem(
    list: List<InfoImageItem>,
    carList: List<InfoImageItem>,
    bodyList: List<InfoImageItem>,
    tireList: List<InfoImageItem>,
    policyList: List<InfoImageItem>,
    openPage: (String, Map<String, Any>) -> Unit,
) {
    item {
        val total = carList.size
        val onClick = remember(carList, bodyList, tireList, policyList, openPage) {
            imageSectionClick(carList, bodyList, tireList, policyList, openPage)
        }
        ImageSection("实况照片", list, 1, true, total, onClick)
    }
}

/**
 * The ranges assume the clicked list holds photos, then extras, and ends with gf followed by pf.
 * Example: 3 photos, 2 extras, 2 gf, 1 pf, and 8 images clicked give photo 0..2, extra 3..4, gf
 * 5..6 and pf 7..7. An empty sub-list yields an end one below its start, for example extra 3..2.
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
    // The gf and pf ranges use the size of the list passed at click time, while the photo and
    // extra ranges use the remembered photos and extras.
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
    // The count shown is the number of photos, not the number of images.
    ImageSection(
        "瑕疵细节",
        images,
        4,
        false,
        photoCount,
        photoClick
    )
}

/**
 * Works out the same ranges as infoImagesItem. It also reads bill and uinfo for its extra
 * arguments.
 */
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
                    targetPage = index,
                    photoRange = InfoBannerRange(0, photoCount - 1),
                    extraRange = InfoBannerRange(photoCount, photoCount + extras.size - 1),
                    gfRange = InfoBannerRange(imgs.size - pf.size - gf.size, imgs.size - pf.size - 1),
                    pfRange = InfoBannerRange(imgs.size - pf.size, imgs.size - 1)
                )
            )
        }
    }
    val actionClick = androidx.compose.runtime.remember(bill, uinfo, bannerClick) {
        { }
    }
    // The boolean argument is true only when billType is "新车".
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
 * Setting the state to false makes every reader of showSheet recompose with the sheet hidden.
 */
private fun infoDismissAction(showSheet: androidx.compose.runtime.MutableState<Boolean>) {
    showSheet.value = false
}

/**
 * page must be a valid index into images, or images[page] throws. Network sources load their url
 * with AsyncImage, and local sources paint their resource id. Both fill the page, crop, and report
 * taps without a ripple.
 */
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
                    // images[page] is read again when the tap happens, so the callback gets the
                    // item at that index in the current list.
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
