/*
 * Holds one shop member's identity and permission switches as an immutable data class, flattens
 * them into a map keyed by field name through toRaw, and marks a sentinel instance by setting
 * userId to -1.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

/**
 * 店铺成员及其各项权限开关,所有 boolean 默认 false.
 * userId 为 -1 的实例是占位项.
 */
data class ShopPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val isHideXdj: Boolean = false,
    val isRefreshCar: Boolean = false,
    val isAddCar: Boolean = false,
    val isAddCarOwner: Boolean = false,
    val isDeleteCar: Boolean = false,
    val isManager: Boolean = false,
    val isCustomPricetag: Boolean = false,
    val isPrintPricetag: Boolean = false,
    val isSharePrize: Boolean = false
) {
    /**
     * Checks only userId, so any instance whose userId is -1 counts as a placeholder whatever its
     * other fields hold; the default userId of 0 does not.
     */
    val isPlaceholder: Boolean get() = userId == -1L

    /** 转为以字段名为键的 raw map */
    fun toRaw(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "nickname" to nickname,
        "portrait" to portrait,
        "role" to role,
        "roleName" to roleName,
        "isHideXdj" to isHideXdj,
        "isRefreshCar" to isRefreshCar,
        "isAddCar" to isAddCar,
        "isAddCarOwner" to isAddCarOwner,
        "isDeleteCar" to isDeleteCar,
        "isManager" to isManager,
        "isCustomPricetag" to isCustomPricetag,
        "isPrintPricetag" to isPrintPricetag,
        "isSharePrize" to isSharePrize
    )

    companion object {
        // Builds the sentinel with every other field at its default: empty strings and all
        // switches false.
        fun placeholder(): ShopPermissionContact = ShopPermissionContact(userId = -1L)
    }
}
