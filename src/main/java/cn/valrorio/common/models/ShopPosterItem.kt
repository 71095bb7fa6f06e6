/*
 * Holds one poster entry with an id, links, name, optional style and info, and display flags;
 * every field has a default, so it can be built with no arguments.
 */
package cn.valrorio.common.models

/**
 * The var flags count in equals and hashCode, so changing one alters equality.
 */
data class ShopPosterItem(
    val id: Int = 0,
    val icon: String = "",
    val url: String = "",
    var posterType: String = "",
    val name: String = "",
    val style: PosterStyle? = null,
    val info: PosterInfo? = null,
    val isOld: Boolean = false,
    val mirror: Boolean = false,
    var isFavorite: Boolean = false,
    var isHidden: Boolean = false,
    var showMenu: Boolean = false,
)
