/*
 * Immutable page of wholesale evaluates held as raw maps; by default it has no entries and
 * totalPages is 1.
 */
package cn.valrorio.discover.services

data class WholesaleEvaluatesResponse(
    val evaluates: List<Map<String, Any?>> = emptyList(),
    val totalPages: Int = 1
)
