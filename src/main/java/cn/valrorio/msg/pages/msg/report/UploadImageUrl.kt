/*
 * Uploads the image at uri through OssService and returns the resulting url.
 */
package cn.valrorio.msg.pages.msg.report

import cn.valrorio.common.services.OssService

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.uploadImageUrl(ossService: OssService, uri: String): String =
	ossService.uploadImage(uri).url
