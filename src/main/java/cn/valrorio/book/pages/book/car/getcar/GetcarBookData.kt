/*
 * Holds a book id, role text and three flags, which default to zero, empty and false.
 */
package cn.valrorio.book.pages.book.car.getcar

data class GetcarBookData(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false,
    val getCustomer: Boolean = false
)
