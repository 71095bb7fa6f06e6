/*
 * Holds one image's local path, remote url and upload or error flags as an immutable value.
 */
package cn.valrorio.book.pages.book.car.churu

data class UploadImageItem(
    val id: Long = System.nanoTime(),
    val path: String = "",
    val url: String = "",
    val uploading: Boolean = false,
    val error: Boolean = false
) {
    /**
     * Uses url unless it is blank (empty or whitespace only); otherwise falls back to path.
     */
    val displayUrl: String
        get() = if (url.isBlank()) path else url
}
