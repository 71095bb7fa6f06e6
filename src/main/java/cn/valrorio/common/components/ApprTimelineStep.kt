/*
 * Immutable step record holding one ApprTimelinePerson plus a persons list; all fields default to
 * empty values.
 */
package cn.valrorio.common.components

data class ApprTimelineStep(
    val name: String = "",
    val status: String = "",
    val person: ApprTimelinePerson = ApprTimelinePerson(),
    val date: String = "",
    val remarks: String = "",
    val persons: List<ApprTimelinePerson> = emptyList(),
)
