/*
 * Holds the search keyword and the start and end dates, all empty by default, and copies them
 * field for field into StatSubjectsPropertyListParam.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertyListParam

internal data class SubjectParam(
    val keyword: String = "",
    val sdate: String = "",
    val edate: String = ""
) {
    fun toPropertyListParam(): StatSubjectsPropertyListParam {
        return StatSubjectsPropertyListParam(
            sdate = sdate,
            edate = edate,
            keyword = keyword
        )
    }
}
