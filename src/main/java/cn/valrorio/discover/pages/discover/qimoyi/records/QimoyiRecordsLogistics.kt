/*
 * Pairs a status string with the untyped source map; both default to empty.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

data class QimoyiRecordsLogistics(
    val status: String = "",
    val rawData: Map<String, Any?> = emptyMap(),
)
