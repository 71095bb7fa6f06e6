/*
 * Holds one approval request: who proposed it, who approves it, the request's subject, type,
 * remarks, date, image and location, and the approver's date, remarks and status.
 */
package cn.valrorio.book.pages.book.attendance.approval

/**
 * Every property has a default, so ApprovalNode() gives the blank node that ApprovalRouteState
 * starts with.
 */
data class ApprovalNode(
    val id: Long = 0,
    val subject: String = "",
    val type: String = "",
    val proposer: ApprovalPerson = ApprovalPerson(),
    val approver: ApprovalPerson = ApprovalPerson(),
    val remarks: String = "",
    val date: String = "",
    val img: String = "",
    val location: ApprovalLocation = ApprovalLocation(),
    val approvalDate: String = "",
    val approvalRemarks: String = "",
    val approvalStatus: String = "",
    val isSet: Boolean = false//发起模式
)
