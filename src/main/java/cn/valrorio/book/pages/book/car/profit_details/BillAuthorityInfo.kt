/*
 * Holds twelve boolean flags, each false by default, so a no-argument instance has every flag off.
 */
package cn.valrorio.book.pages.book.car.profit_details

/**
 * As a data class, instances compare by value, and copy(flag = true) turns on a single flag while
 * keeping the rest.
 */
data class BillAuthorityInfo(
    val getSaleMoney: Boolean = false,
    val coreStaffGetSaleMoney: Boolean = false,
    val getcarPersonGetSaleMoney: Boolean = false,
    val salePersonGetSaleMoney: Boolean = false,
    val getSale: Boolean = false,
    val onlyAllowCoreStaffGetSale: Boolean = false,
    val onlyAllowStaffSale: Boolean = false,
    val onlyAllowCoreStaffSale: Boolean = false,
    val onlyAllowGetcarPersonSale: Boolean = false,
    val onlyAllowSalePersonSale: Boolean = false,
    val salePersonGetSale: Boolean = false,
    val getcarPersonGetSale: Boolean = false
)
