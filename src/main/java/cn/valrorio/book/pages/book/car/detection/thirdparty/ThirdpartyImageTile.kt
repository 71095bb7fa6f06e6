/*
 * Sealed, so a `when` over a tile must cover all three cases without an else branch.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.book.services.CoordinatedImageUpload

// 图片宫格节点：已上传的图片、上传中的图片、上传入口。
internal sealed class ThirdpartyImageTile {
    /**
     * The image string travels with its index.
     */
    data class ImageItem(val image: String, val index: Int) : ThirdpartyImageTile()
    data class Pending(val upload: CoordinatedImageUpload) : ThirdpartyImageTile()
    data object Upload : ThirdpartyImageTile()
}
