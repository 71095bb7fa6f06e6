/*
 * Carries one target name, which is blank when the caller omits it.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitTargetInfo(
    val name: String = "",
)
