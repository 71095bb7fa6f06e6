/*
 * Holds a book's id, name, role and type plus two customer flags. Every property has a default, so
 * BindCustomerBookInfo() gives id 0 and both flags false.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

internal data class BindCustomerBookInfo(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookRole: String = "",
    val bookType: String = "",
    val getCustomer: Boolean = false,
    val getMycustomer: Boolean = false,
)
