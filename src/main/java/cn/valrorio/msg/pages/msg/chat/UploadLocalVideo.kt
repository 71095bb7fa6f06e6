/*
 * Uploads the video at a local path through the shared OssService instance and returns its
 * UploadResult.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

internal suspend fun uploadLocalVideo(localPath: String): UploadResult {
    return OssService.getInstance().uploadVideo(localPath)
}
