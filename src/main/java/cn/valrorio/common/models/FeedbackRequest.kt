/*
 * Plain holder for a user id, text content and one image-list string.
 */
package cn.valrorio.common.models

data class FeedbackRequest(
    var userId: Long = 0,
    var content: String = "",
    var imgList: String = "",
)
