/*
 * Pairs a salary string with its remark; both are mutable and empty by default.
 */
package cn.valrorio.common.models

data class RecordSalaryDoc(
    var salary: String = "",
    var salaryRemark: String = ""
)
