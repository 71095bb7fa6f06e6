/*
 * Names six fields, pairing view and modify at own, group and all scope.
 */
package cn.valrorio.book.pages.book.car.authority

data class LedgerDependencyFields(
    val viewOwn: String,
    val modifyOwn: String,
    val viewGroup: String,
    val modifyGroup: String,
    val viewAll: String,
    val modifyAll: String
)
