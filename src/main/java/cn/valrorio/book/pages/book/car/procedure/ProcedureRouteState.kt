/*
 * Bundles the page's mode text, callback id, closed and overview flags, bill, book and optional
 * target, each with a default.
 */
package cn.valrorio.book.pages.book.car.procedure

internal data class ProcedureRouteState(
    val type: String = "查看",
    val callbackId: String = "",
    val closed: Boolean = false,
    val overviewAuth: Boolean = true,
    val bill: ProcedureBillData = ProcedureBillData(),
    val book: ProcedureBookData = ProcedureBookData(),
    val target: ProcedureTargetData? = null
)
