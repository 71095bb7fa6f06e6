/*
 * Holds one contact's profile, five customer permission flags and assigned approver.
 */
package cn.valrorio.book.pages.book.customer.permission

data class CustomerPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val roleName: String = "",
    val role: String = "",
    val isMyCustomer: Boolean = false,
    val isCustomer: Boolean = false,
    val isCustomerSearch: Boolean = false,
    val isCustomerDelete: Boolean = false,
    val isCustomerFail: Boolean = false,
    val customerApprover: Long = 0L,
    val approverName: String = ""
) {
    /**
     * Only a userId of -1 counts as a placeholder; the default 0 does not.
     */
    fun isPlaceholder(): Boolean = userId == -1L
}
