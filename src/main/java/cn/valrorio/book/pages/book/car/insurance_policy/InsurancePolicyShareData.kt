/*
 * Holds the fields of a share link, each defaulting to empty.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

internal data class InsurancePolicyShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
)
