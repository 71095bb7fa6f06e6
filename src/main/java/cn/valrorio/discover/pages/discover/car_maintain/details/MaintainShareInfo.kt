/*
 * Holds share data and picks fallback values for the link and description.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

data class MaintainShareInfo(
    val title: String = "",
    val desc: String = "",
    val path: String = "",
    val imageUrl: String = "",
    val configImg: String = "",
    val href: String = "",
    val summary: String = "",
) {
    /**
     * Order: path, then href, then imageUrl; whitespace-only values count as blank.
     */
    val shareLink: String
        get() = path.ifBlank { href }.ifBlank { imageUrl }

    val shareDescription: String
        get() = summary.ifBlank { desc }
}
