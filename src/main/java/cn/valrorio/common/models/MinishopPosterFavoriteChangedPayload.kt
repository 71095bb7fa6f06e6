/*
 * Immutable snapshot of one poster's favorite and hidden flags plus its display details, all with
 * defaults.
 */
package cn.valrorio.common.models

data class MinishopPosterFavoriteChangedPayload(
    val posterId: Int = 0,
    val isFavorite: Boolean = false,
    val isHidden: Boolean = false,
    val posterType: String = "",
    val name: String = "",
    val icon: String = "",
    val url: String = ""
)
