/*
 * One named flow level with a checked flag and its persons.
 */
package cn.valrorio.book.pages.book.manage.appr.create

data class CreateFlowLevel(
    val name: String = "",
    val check: Boolean = false,
    val persons: List<CreateFlowPerson> = emptyList(),
)
