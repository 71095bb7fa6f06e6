package cn.valrorio.common.pages.common.video

/**
 * Three candidate addresses for the same video; the page plays the first playable one.
 */
internal data class CommonVideoPageParams(
    val url: String = "",
    val sourceUrl: String = "",
    val video: String = ""
)
