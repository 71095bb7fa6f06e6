package cn.valrorio.book.pages.book.manage.contacts.roles.sort

/**
 * Bundles the role list to sort with a valid flag.
 */
internal data class RolesSortInitialState(
    val roles: List<SortCustomRole>,
    val valid: Boolean
)
