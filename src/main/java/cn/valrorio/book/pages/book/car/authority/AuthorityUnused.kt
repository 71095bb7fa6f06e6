package cn.valrorio.book.pages.book.car.authority

// Role and row models of another version of the page (numericId / name, label / fieldIds / fallback); the page
// reads the ones of AuthorityRoleState.kt and AuthorityRowConfig.kt. Moved here unchanged from Authority.kt, left out of the build.

/** Role bucket with its display name */
data class AuthorityRoleState(
    val numericId: Long = 0,
    val name: String,
    val auth: Map<String, Any> = emptyMap(),
)

/**
 * In every row of authorityRows, fallback equals the last fieldIds entry. fieldIds holds one entry
 * per role column, and its element type also admits null.
 */
data class AuthorityRowConfig(
    val label: String,
    val fieldIds: List<String?>,
    val fallback: String,
    val note: String? = null,
)
