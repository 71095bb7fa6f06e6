/*
 * Holds a video's id, url and name, each defaulting to zero or empty.
 */
package cn.valrorio.common.models

data class VideoInfo (
    var id: Long = 0,
    var url: String = "",
    var name: String = ""
)
