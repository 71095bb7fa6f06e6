/*
 * Holds one share's link, title, summary, image and date strings, all empty by default.
 */
package cn.valrorio.book.pages.book.car.create.components

data class CarIntroduceShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val dates: List<String> = emptyList()
)
