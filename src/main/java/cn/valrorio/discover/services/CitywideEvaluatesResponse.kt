/*
 * Evaluation rows are loose maps, and totalPages defaults to 1, not 0.
 */
package cn.valrorio.discover.services

data class CitywideEvaluatesResponse(
    val evaluates: List<Map<String, Any?>> = emptyList(),
    val totalPages: Int = 1
)
