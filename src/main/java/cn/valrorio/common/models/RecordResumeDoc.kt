/*
 * Wraps a list of resume file entries of any type, and the list is empty by default.
 */
package cn.valrorio.common.models

data class RecordResumeDoc(
    var resumeFile: List<Any> = emptyList()
)
