/*
 * A sealed set of cell states, so a claim photo grid can hold an add slot, uploads in progress and
 * indexed existing images.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.book.services.CoordinatedImageUpload

/**
 * 理赔照片单元格状态。
 *
 * - [Upload]：添加图片的按钮槽。
 * - [Pending]：已选中、正在上传流程中的图片。
 * - [Existing]：带序号的已有图片地址。
 */
internal sealed interface ClaimImageCell {
    data object Upload : ClaimImageCell
    data class Pending(val upload: CoordinatedImageUpload) : ClaimImageCell
    data class Existing(val index: Int, val url: String) : ClaimImageCell
}
