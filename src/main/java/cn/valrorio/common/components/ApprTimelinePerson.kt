/*
 * Immutable person record; userId alone may be null, and the other fields default to empty.
 */
package cn.valrorio.common.components

data class ApprTimelinePerson(
    val name: String = "",
    val portrait: String = "",
    val userId: String? = null,
)
