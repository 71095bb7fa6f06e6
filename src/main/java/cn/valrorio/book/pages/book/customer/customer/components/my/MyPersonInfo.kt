/*
 * A person's id, name and portrait; the default is id 0, named 全部.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyPersonInfo(
    val userId: Long = 0L,
    val name: String = "全部",
    val portrait: String = "",
)
