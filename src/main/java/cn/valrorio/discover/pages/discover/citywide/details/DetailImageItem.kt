/*
 * One media item whose display and play addresses are derived on each read from its fields.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.discover.pages.discover.wholesale.details.withOssStyle

/**
 * 详情页使用到的单个图片项。
 */
data class DetailImageItem(
    /**
     * 原始图片地址。
     */
    val url: String = "",

    /**
     * 媒体类型，只区分 `video` 和其他值。
     */
    val type: String = "img",

    /**
     * 视频播放地址。
     */
    val videoUrl: String = "",

    /**
     * 图片样式后缀。
     */
    val formal: String = "x-oss-process=style/preview-mid"
) {
    /**
     * 最终可直接交给图片组件渲染的地址。
     *
     * - 视频项且 `url` 与 `videoUrl` 相同时，取视频截帧作为封面
     * - 否则按 `formal` 拼接 OSS 样式，`formal` 为空白时直接使用原地址
     */
    val displayUrl: String
        get() {
            // A blank url yields an empty display address, even for a video item with a videoUrl.
            if (url.isBlank()) return ""
            // Only an exact match counts as a preview; a video whose url differs from videoUrl
            // gets the formal style like an image.
            val isVideoPreview = type == "video" && videoUrl.isNotBlank() && url == videoUrl
            return when {
                isVideoPreview -> withOssStyle(
                    url,
                    "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
                )

                formal.isBlank() -> url
                else -> withOssStyle(url, formal)
            }
        }

    /**
     * 当前项要打开的播放地址。
     *
     * 优先取 `videoUrl`，为空白时退回 `url`。
     */
    val playUrl: String
        get() = if (videoUrl.isNotBlank()) videoUrl else url
}
