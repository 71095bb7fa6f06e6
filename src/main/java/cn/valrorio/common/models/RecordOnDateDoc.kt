/*
 * Holds onDate as plain text; no parsing or validation is done.
 */
package cn.valrorio.common.models

data class RecordOnDateDoc(
        var onDate: String = ""
)
