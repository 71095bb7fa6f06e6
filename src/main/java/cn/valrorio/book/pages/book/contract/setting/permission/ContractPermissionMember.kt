/*
 * Models one member's row in the contract-permission list, deriving its display name, status label
 * and per-type switch state from the stored flags.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

internal data class ContractPermissionMember(
    val userId: Long = 0,
    val name: String = "",
    val realname: String = "",
    val role: String = "",
    val portrait: String = "",
    val accountId: String = "",
    val isUseContract: Boolean = false,
    val isContractModel1: Boolean = false,
    val isContractModel2: Boolean = false,
    val isContractModel3: Boolean = false,
    val isContractCustom: Boolean = false,
    val authFailed: Boolean = false
) {
    /**
     * Tries the trimmed realname first, then the trimmed name, then a fixed placeholder, so
     * whitespace-only values count as blank.
     */
    val displayName: String
        get() = realname.trim().ifBlank { name.trim().ifBlank { "未命名" } }

    val statusText: String
        get() = when {
            // The branches are checked in order, so an admin role wins even when authFailed is set
            // or accountId is blank.
            role == "管理员" -> "创建人"
            authFailed -> "实名信息获取失败"
            accountId.trim().isBlank() -> "未实名 无法使用"
            else -> "已实名"
        }

    fun toggleOpen(type: Int): Boolean {
        // The admin role always reads as on, whatever the flags hold.
        if (role == "管理员") return true
        // Types 1 to 4 map to the four named flags; any other value, such as 0 or 5, reads
        // isContractCustom.
        return when (type) {
            1 -> isUseContract
            2 -> isContractModel1
            3 -> isContractModel2
            4 -> isContractModel3
            else -> isContractCustom
        }
    }
}
