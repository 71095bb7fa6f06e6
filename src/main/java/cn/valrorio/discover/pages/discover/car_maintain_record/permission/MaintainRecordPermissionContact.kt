/*
 * Models a permission contact with role fields and a maintenance-record usage flag.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

data class MaintainRecordPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val isUseMaintainRecord: Boolean = false
) {
    /**
     * Uses the trimmed name, or the trimmed nickname when it is blank, so both blank give an empty
     * string.
     */
    val displayName: String
        get() = name.trim().ifBlank { nickname.trim() }

}
