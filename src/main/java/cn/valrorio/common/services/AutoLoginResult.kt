/*
 * Reports an auto-login outcome; only success is required, so user stays null and both flags false
 * unless set.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo

data class AutoLoginResult(
    val success: Boolean,
    val user: UserInfo? = null,
    val verifyBlocked: Boolean = false,
    val needProfile: Boolean = false,
)
