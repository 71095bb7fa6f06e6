/*
 * Identifies one custom introduce slot of a book by its index and book id.
 */
package cn.valrorio.book.pages.book.car.introduce

internal data class IntroduceRouteState(
    val index: Int = 0,
    val bookId: Long = 0L,
) {
    val pageTitle: String
        get() = when (index) {
            0 -> "自定义车辆介绍1"
            1 -> "自定义车辆介绍2"
            else -> "自定义车辆介绍"
        }
}
