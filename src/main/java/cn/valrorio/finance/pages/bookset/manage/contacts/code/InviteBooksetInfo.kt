/*
 * Immutable bookset id and name pair, defaulting to zero and empty string.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.code

internal data class InviteBooksetInfo(
    val bsId: Long = 0,
    val name: String = ""
) {
}
