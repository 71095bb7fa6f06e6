/*
 * Immutable value for a person with a role; every field has a default, and the portrait defaults
 * to a fixed image.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitRolePerson(
    val name: String = "",
    val phone: String = "",
    val userId: Long = 0L,
    val portrait: String = "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",
    val role: String = "",
    val roleName: String = ""
)
