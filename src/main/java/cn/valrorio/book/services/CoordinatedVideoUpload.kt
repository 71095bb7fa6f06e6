/*
 * Holds one video upload's state; the flags below are all derived from status.
 */
package cn.valrorio.book.services

data class CoordinatedVideoUpload(
    val uploadId: String,
    val source: String,
    val progress: Int = 0,
    val status: String = "waiting",
    val url: String = ""
) {
    val uploading: Boolean
        get() = status == "waiting" || status == "uploading"
    val failed: Boolean
        get() = status == "failed"
    /**
     * Success also needs a non-blank url, so "success" with an empty url counts as none of the
     * three flags.
     */
    val success: Boolean
        get() = status == "success" && url.isNotBlank()
}
