/*
 * Read-only person record; every field defaults to empty text, false or zero.
 */
package cn.valrorio.common.models

data class PersonInfo(
        val phone: String = "",
        val noMember: Boolean = false,
        val name: String = "",
        val portrait: String = "",
        val userId: Long = 0L,
        val remarks: String = ""
)
