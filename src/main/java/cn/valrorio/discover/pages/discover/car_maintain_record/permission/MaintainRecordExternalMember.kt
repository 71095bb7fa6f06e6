/*
 * Models an external member, with display helpers that trim fields and fall back between pairs of
 * fields.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

data class MaintainRecordExternalMember(
    val userId: Long = 0L,
    val nickname: String = "",
    val name: String = "",
    val portraitUrl: String = "",
    val portrait: String = "",
    val phone: String = ""
) {
    val displayName: String
        get() = name.trim().ifBlank { nickname.trim() }

    /**
     * Uses the trimmed portrait, or the trimmed portraitUrl when it is blank.
     */
    val avatar: String
        get() = portrait.trim().ifBlank { portraitUrl.trim() }
}
