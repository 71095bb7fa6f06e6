/*
 * Draws the grid cell for the item at index and connects its two actions to a shared MutableState
 * list of images. Download replaces that list with only this item, then calls onNavigate with the
 * download-image route and the grid index. Remove writes back a filtered copy of the list.
 */
package cn.valrorio.shop.pages.shop.car.download

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal operator fun LazyGridItemScope.invoke(
    index: Int,
    items: List<DownloadImageItem>,
    imagesDelegate: MutableState<List<DownloadImageItem>>,
    onNavigate: (String, Int) -> Unit
) {
    // Throws IndexOutOfBoundsException when index is outside items.
    val item = items[index]
    DownloadImageCell(
        item = item,
        onDownload = remember(imagesDelegate, onNavigate, item, index) {
            // Rebuilt only when a captured key changes, so the callback stays the same object
            // across recompositions.
            fun(){
                imagesDelegate.value = listOf(item)
                onNavigate(AppRoutes.SHOP_CAR_DOWNLOAD_IMAGE_PAGE_ROUTE, index)
            }
        },
        onRemove = remember(imagesDelegate, item) {
            fun(){
                // Removes every entry whose url matches this item's, so duplicates by url go too.
                imagesDelegate.value = imagesDelegate.value.filter { photo ->
                    photo.url != item.url
                }
            }
        }
    )
}
