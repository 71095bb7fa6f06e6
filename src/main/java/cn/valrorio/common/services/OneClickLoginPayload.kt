/*
 * Holds one-click login results: six required strings plus four optional identity fields
 * defaulting to null.
 */
package cn.valrorio.common.services

data class OneClickLoginPayload(
    val token: String,
    val processId: String,
    val operator: String,
    val accessCode: String,
    val gyuid: String,
    val phone: String,
    val idToken: String? = null,
    val openId: String? = null,
    val unionId: String? = null,
    val provider: String? = null,
)
