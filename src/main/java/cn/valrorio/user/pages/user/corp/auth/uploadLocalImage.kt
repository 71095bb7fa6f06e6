/*
 * Uploads a local image through ossService and returns only its URL.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.ossService

internal suspend fun uploadLocalImage(local: String): String =
    ossService.uploadImage(local).url
