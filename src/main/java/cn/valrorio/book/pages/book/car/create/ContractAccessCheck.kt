/*
 * Pairs an authorization pass flag with a list of permission strings.
 */
package cn.valrorio.book.pages.book.car.create

internal data class ContractAccessCheck(
    val authPassed: Boolean,
    val permissions: List<String>
)
