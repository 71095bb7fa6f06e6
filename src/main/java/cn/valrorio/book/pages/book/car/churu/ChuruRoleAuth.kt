/*
 * Bundles eight boolean flags named after sale, cost, getcar and car-modify access; each defaults
 * to false when not passed.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruRoleAuth(
    val getSale: Boolean = false,
    val getCost: Boolean = false,
    val getcarPersonGetSale: Boolean = false,
    val getcarPersonGetGetcar: Boolean = false,
    val salePersonGetSale: Boolean = false,
    val salePersonGetGetcar: Boolean = false,
    val carModifyGetSale: Boolean = false,
    val carModifyGetGetcar: Boolean = false,
)
