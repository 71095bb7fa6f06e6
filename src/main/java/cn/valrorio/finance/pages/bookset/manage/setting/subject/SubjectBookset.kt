/*
 * Defaults are bsId 0, encLevel 4, and an encoder list of four entries.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.subject

internal data class SubjectBookset(
    val bsId: Long = 0,
    val encLevel: Int = 4,
    val encoder: List<Long> = listOf(4, 2, 2, 2),
)
