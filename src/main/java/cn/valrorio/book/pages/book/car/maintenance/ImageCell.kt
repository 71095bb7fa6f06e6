package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.book.services.CoordinatedImageUpload

/**
 * 图片网格中每一个格子的形态：已有图片、上传中的图片或上传占位项。
 */
sealed interface ImageCell {
    /** 已有的图片，[index] 为其位置。 */
    data class Existing(val index: Int, val url: String) : ImageCell

    /** 正在上传的图片，携带对应的 [upload]。 */
    data class Pending(val upload: CoordinatedImageUpload) : ImageCell

    /** 上传占位项。 */
    data object Upload : ImageCell
}
