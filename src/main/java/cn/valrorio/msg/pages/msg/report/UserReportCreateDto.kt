package cn.valrorio.msg.pages.msg.report

/**
 * A user report as the report page submits it: the reported user, the chosen reasons, the
 * uploaded image urls and the remarks.
 */
data class UserReportCreateDto(
    val targetId: Long,
    val images: List<String>,
    val reason: List<String>,
    val reference: String,
)
