/*
 * Nine required strings: credentials with token and expiration, plus endpoint, region, bucket,
 * prefix and base URL.
 */
package cn.valrorio.common.services

internal data class OssSdkConfig(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiration: String,
    val endpoint: String,
    val region: String,
    val bucket: String,
    val objectPrefix: String,
    val publicBaseUrl: String
)
