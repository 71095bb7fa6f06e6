/*
 * Holds one procedure bill: its book and bill ids, types, submitted items and insurance text, each
 * with a default.
 */
package cn.valrorio.book.pages.book.car.procedure

internal data class ProcedureBillData(
    val bookId: Long = 0,
    val billId: Long = 0,
    val billType: String = "二手车",
    val carType: String = "",
    val procedureMat: List<ProcedureSubmitItem> = emptyList(),
    val compulsoryInsurance: String = "",
    val commercialInsurance: String = "",
)
