/*
 * Pairs a tag type with the list of texts selected under it.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

data class FapiaoSelectedTagItem(
    val type: String,
    val texts: List<String>
)
