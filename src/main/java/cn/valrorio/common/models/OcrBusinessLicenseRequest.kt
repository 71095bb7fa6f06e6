/*
 * Bundles a user id, a book id and the business licence image address.
 */
package cn.valrorio.common.models

data class OcrBusinessLicenseRequest(
    var userId: Long = 0,
    var bookId: Long =0,
    var url:String=""//营业执照图片地址
)
