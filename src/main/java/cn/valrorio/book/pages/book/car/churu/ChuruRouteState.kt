/*
 * Bundles the values carried along a route (book, bill, target details and price flags), each
 * defaulting to empty, false or null.
 */
package cn.valrorio.book.pages.book.car.churu

internal data class ChuruRouteState(
    val book: ChuruBookLite = ChuruBookLite(),
    val bill: ChuruBillLite = ChuruBillLite(),
    val carSystem: String = "",
    val closed: Boolean = false,
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val targetBookRole: String = "",
    val toBillDetail: Boolean = false,
    val getPrice: Boolean? = null,
    val getGetcarPrice: Boolean? = null,
    val contractPermissions: List<String>? = null,
    val flows: List<ChuruFlow>? = null,
    val list: List<ChuruOrder>? = null,
)
