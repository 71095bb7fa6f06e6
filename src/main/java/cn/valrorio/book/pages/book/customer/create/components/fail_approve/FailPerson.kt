/*
 * Holds a person's user id, name and portrait; every field has a default, so it can be built with
 * no arguments.
 */
package cn.valrorio.book.pages.book.customer.create.components.fail_approve

data class FailPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
)
