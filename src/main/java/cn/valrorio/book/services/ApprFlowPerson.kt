package cn.valrorio.book.services

/**
 * One person in an approval level, identified by user id.
 */
data class ApprFlowPerson(
    val userId: Long = 0,
)
