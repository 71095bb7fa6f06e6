/*
 * Mutable pair of text content and a list of image strings, both empty by default.
 */
package cn.valrorio.common.models

data class DetailsAnswerItem(
    var content: String = "",
    var imgList: List<String> = emptyList(),
)
