/*
 * Holds one subject record as an immutable value; every property has a default, so a no-argument
 * call gives an empty item.
 */
package cn.valrorio.finance.pages.bookset.add.subject

data class SubjectItem(
    val id: Long = 0,
    val code: String = "",
    val parent: String = "",
    val type: Int = 0,
    val name: String = "",
    val key: String = "",
    val status: Boolean = false,
    val fullName: String = "",
    val acIds: List<String> = emptyList(),
    val acIgnore: List<String> = emptyList(),
)
