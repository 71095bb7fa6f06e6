/*
 * Carries three ids, an image type and the list of BillAlbumAddImageItem entries to add.
 */
package cn.valrorio.book.services

data class BillAlbumAddImagesParams(
    val userId: Long = 0L,
    val bookId: Long = 0L,
    val billId: Long = 0L,
    val imgType: String = "",
    val imgList: List<BillAlbumAddImageItem> = emptyList(),
)
