/*
 * Mutable person record with name, id, portrait, remarks and two boolean flags.
 */
package cn.valrorio.common.models

data class PersonFilterRef(
        var name: String = "",
        var userId: Long = 0L,
        var portrait: String = "",
        var noMember: Boolean = false,
        var remarks: String = "",
        var overview: Boolean = false
)
