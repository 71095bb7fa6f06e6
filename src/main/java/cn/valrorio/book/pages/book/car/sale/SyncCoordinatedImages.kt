/*
 * Merges the URLs of successful coordinated image uploads into the sale's image list, skipping
 * URLs already present. The combined list goes to syncSaleImagesFromPicker along with the sale,
 * bill and refund state. Each successful upload is then consumed from
 * ReliableImageUploadCoordinator under the owner key.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.models.CommonSaleItem

suspend fun syncCoordinatedImages(
  coordinatedImageUploads: List<CoordinatedImageUpload>,
  imgList: MutableState<List<SaleImageItem>>,
  isRefundRoute: Boolean,
  currentSale: MutableState<CommonSaleItem>,
  billSaleList: MutableState<List<CommonSaleItem>>,
  refundSaleCache: MutableState<CommonSaleItem>,
  isUpt: MutableState<Boolean>,
  imageUploadOwnerKey: String,
) {
  val successfulUploads = coordinatedImageUploads.filter { it.success }
  // With no successful upload, the function returns before touching either the image list or the
  // coordinator.
  if (successfulUploads.isEmpty()) return
  // Images whose ok flag is false are left out of the duplicate check and of the list passed on
  // below.
  val existingImages = imgList.value.filter { it.ok }
  // Example: with a already listed, uploads a, b, b yield two new items for b, because duplicates
  // among the uploads themselves are not removed.
  val newImages = successfulUploads
    .map { it.url }
    .filter { url -> existingImages.none { image -> image.url == url } }
    .map { url ->
      SaleImageItem(
        url = url,
        ok = true,
        progress = 100,
      )
    }
  // The consumption below still runs when every uploaded URL was already listed.
  if (newImages.isNotEmpty()) {
    // at most 20 images are kept
    syncSaleImagesFromPicker(
      imgList,
      isRefundRoute,
      currentSale,
      billSaleList,
      refundSaleCache,
      isUpt,
      (existingImages + newImages).take(20),
    )
  }
  // mark the handled uploads as consumed for this owner
  successfulUploads.forEach { item ->
    ReliableImageUploadCoordinator.consume(imageUploadOwnerKey, item.uploadId)
  }
}
