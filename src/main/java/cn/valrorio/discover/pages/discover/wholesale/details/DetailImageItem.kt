package cn.valrorio.discover.pages.discover.wholesale.details

/** 详情页里的一项媒体：displayUrl 是预览图地址（视频取截帧），playUrl 是播放地址，formal 是预览用的 OSS 处理样式参数。 */
data class DetailImageItem(
    val url: String = "",
    val type: String = "img",
    val videoUrl: String = "",
    val formal: String = "x-oss-process=style/preview-mid",
) {
    val displayUrl: String
        get() = when {
            // A blank url yields an empty address rather than a styled one.
            url.isBlank() -> ""
            // Only when url is the video itself is a snapshot frame taken at one second as the
            // preview.
            type == "video" && videoUrl.isNotBlank() && url == videoUrl ->
                withOssStyle(url, "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
            formal.isBlank() -> url
            else -> withOssStyle(url, formal)
        }

    /**
     * Falls back to url when no separate video address is given.
     */
    val playUrl: String get() = videoUrl.ifBlank { url }
}

/** Appends an OSS process style to an image address: "a.jpg" + "x-oss-process=style/x" gives "a.jpg?x-oss-process=style/x". */
internal fun withOssStyle(url: String, style: String): String = "$url?$style"
