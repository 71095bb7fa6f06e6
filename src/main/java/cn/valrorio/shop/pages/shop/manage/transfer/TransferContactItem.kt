/*
 * Contact record for transfers in which every field has a default, so a partly filled record can
 * still be built.
 */
package cn.valrorio.shop.pages.shop.manage.transfer

data class TransferContactItem(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = ""
) {
    /**
     * Uses nickname only when name is blank, so a name of only spaces also falls back to nickname.
     */
    val displayName: String get() = if (name.isBlank()) nickname else name
}
