package cn.valrorio.book.services

/**
 * An approval level: a check flag and its assigned persons.
 */
data class ApprFlowLevel(
    val check: Boolean = false,
    val persons: List<ApprFlowPerson> = emptyList(),
)
