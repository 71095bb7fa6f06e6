/*
 * Holds share link, text and image fields; every field defaults to empty.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarDetailsShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val configImg: String = "",
    val img: String = ""
) {
    /**
     * Returns configImg only; imageUrl and img are ignored.
     */
    val shareImage: String
        get() = configImg
}
