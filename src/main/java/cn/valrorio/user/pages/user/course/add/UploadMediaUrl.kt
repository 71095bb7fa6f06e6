/*
 * Picks ossService.uploadImage or uploadVideo by media type, and the when covers both enum values,
 * so it needs no else branch.
 */
package cn.valrorio.user.pages.user.course.add

import cn.valrorio.common.services.ossService

/**
 * 上传图片／视频，统一返回远程 url。
 */
internal suspend fun uploadMediaUrl(
    type: CourseMediaType,
    localPath: String
): String = when (type) {
    CourseMediaType.Image -> ossService.uploadImage(localPath).url
    CourseMediaType.Video -> ossService.uploadVideo(localPath).url
}
