/*
 * Immutable record of a sold customer; every field has a default, so a no-argument call builds an
 * empty entry.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

data class CustomerSoldInfo(
    val nickname: String = "",
    val sex: String = "男",
    val level: Int = 0,
    val imgList: List<String> = emptyList(),
    val bindBill: CustomerBillInfo = CustomerBillInfo(),
    val bill: CustomerBillInfo = CustomerBillInfo(),
    val saleDate: String = ""
){
}
