/*
 * Describes a contact's permission flags and answers checks either by type string or by
 * PermissionField. withPermission returns an updated copy rather than changing the instance, so
 * callers must keep the returned value.
 */
package cn.valrorio.book.pages.book.common.permission

data class PermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = "",
    val managerRole: Boolean = false,
    val isBookBoard: Boolean = false,
    val isBoard: Boolean = false,
    val isCarAlarm: Boolean = false,
    val isMemberProfit: Boolean = false,
    val isSharePrize: Boolean = false
) {
    fun checked(type: String): Boolean {
        // The manager role string or the managerRole flag grants every listed type, while an
        // unknown type returns false even for managers.
        val isManager = role == "管理员" || managerRole
        return when (type) {
            "市场公告", "店铺公告" -> isBoard || isManager
            "成员收支" -> isMemberProfit || isManager
            "新建抽奖" -> isSharePrize || isManager
            "设置提醒" -> isCarAlarm || isManager
            "账本公告" -> isBookBoard || isManager
            else -> false
        }
    }

    /**
     * Reads only the raw flag and ignores manager status, so for a manager it can differ from
     * checked.
     */
    fun permissionValue(field: PermissionField): Boolean = when (field) {
        PermissionField.BookBoard -> isBookBoard
        PermissionField.ShopBoard -> isBoard
        PermissionField.SharePrize -> isSharePrize
        PermissionField.CarAlarm -> isCarAlarm
        PermissionField.MemberProfit -> isMemberProfit
    }

    fun withPermission(field: PermissionField, value: Boolean): PermissionContact = when (field) {
        PermissionField.BookBoard -> copy(isBookBoard = value)
        PermissionField.ShopBoard -> copy(isBoard = value)
        PermissionField.SharePrize -> copy(isSharePrize = value)
        PermissionField.CarAlarm -> copy(isCarAlarm = value)
        PermissionField.MemberProfit -> copy(isMemberProfit = value)
    }
}
