/*
 * Holds the share link, title, summary and images for car details; shareImage returns configImg.
 */
package cn.valrorio.book.pages.book.car.car_details

data class CarDetailsShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val configImg: String = ""
) {
    val shareImage: String
        get() = configImg
}
