/*
 * Holds offDate as plain text; no date parsing or format check occurs.
 */
package cn.valrorio.common.models

data class RecordOffDateDoc(
        var offDate: String = ""
)
