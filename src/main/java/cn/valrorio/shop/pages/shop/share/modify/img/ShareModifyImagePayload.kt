/*
 * Input for image editing: mode, count bounds and starting images, with defaults of Poster, 5 to
 * 20, and empty.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

data class ShareModifyImagePayload(val mode: ShareModifyImageMode = ShareModifyImageMode.Poster,
                                   val maxCount: Int = 20,
                                   val minCount: Int = 5,
                                   val imgList: List<ShareModifyImageItem> = emptyList())
