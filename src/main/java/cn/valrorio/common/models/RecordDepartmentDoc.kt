/*
 * Wraps one mutable department string, empty by default, allowing no-argument construction.
 */
package cn.valrorio.common.models

data class RecordDepartmentDoc(
        var department: String = ""
)
