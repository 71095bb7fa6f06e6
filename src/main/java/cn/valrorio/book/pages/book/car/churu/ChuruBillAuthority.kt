/*
 * Holds bill permission flags: a role list plus sale and cost switches, each with variants tied to
 * core staff, the getcar person or the sale person. With no arguments, every flag is false and
 * roles is empty.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruBillAuthority(
    val roles: List<ChuruRoleItem> = emptyList(),
    val getSale: Boolean = false,
    val onlyAllowCoreStaffGetSale: Boolean = false,
    val getcarPersonGetSale: Boolean = false,
    val salePersonGetSale: Boolean = false,
    val getCost: Boolean = false,
    val onlyAllowCoreStaffGetCost: Boolean = false,
    val getcarPersonGetCost: Boolean = false,
    val salePersonGetCost: Boolean = false
)
