package cn.valrorio.common.services

/**
 * exists is kept apart from password, so an absent field and an empty password stay
 * distinguishable.
 */
private data class LoginCommandPasswordField(
    val exists: Boolean,
    val password: String,
)
