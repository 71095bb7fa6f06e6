/*
 * Holds a single remark string, and the empty default allows construction with no arguments.
 */
package cn.valrorio.common.models

data class RecordRemarkDoc(
    var remark: String = ""
)
