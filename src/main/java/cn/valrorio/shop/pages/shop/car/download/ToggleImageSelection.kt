/*
 * Flips the selected flag of every image whose orderIndex matches the item's, and assigns a new
 * list so Compose observers see the change.
 */
package cn.valrorio.shop.pages.shop.car.download

import androidx.compose.runtime.MutableState

internal fun toggleImageSelection(images: MutableState<List<DownloadImageItem>>, item: DownloadImageItem) {
    images.value =
        images.value.map { if (it.orderIndex == item.orderIndex) it.copy(selected = !it.selected) else it }
}
