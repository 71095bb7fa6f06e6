/*
 * One guarantee entry holding a name, remarks and a sort value, each with a default.
 */
package cn.valrorio.book.pages.book.car.guarantee

data class GuaranteeItem(
    val id: Long = 0L,
    val itemName: String = "",
    val remarks: String = "",
    val sort: Int = 0
)
