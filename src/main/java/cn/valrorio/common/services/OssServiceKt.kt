/*
 * Exposes a single shared OssService instance taken from its getInstance factory.
 */
package cn.valrorio.common.services

val ossService: OssService = OssService.getInstance()

private const val IMAGE_PREPARE_TIMEOUT_MS = 30_000L
