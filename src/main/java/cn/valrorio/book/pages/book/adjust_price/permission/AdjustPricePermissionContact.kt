/*
 * Contact data for one entry in the adjust-price permission list.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

data class AdjustPricePermissionContact(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val isAdjustPrice: Boolean = false
) {
    /**
     * True for the fixed role string even when isAdjustPrice is false.
     */
    val checked: Boolean
        get() = isAdjustPrice || role == "管理员"
}
