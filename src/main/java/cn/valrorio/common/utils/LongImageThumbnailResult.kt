/*
 * Holds the source string to display and a long-image flag.
 */
package cn.valrorio.common.utils

data class LongImageThumbnailResult(
    val displaySource: String,
    val isLongImage: Boolean,
)
