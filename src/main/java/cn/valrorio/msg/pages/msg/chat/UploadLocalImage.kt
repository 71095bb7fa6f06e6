/*
 * Uploads the image at a local path through the shared OssService instance and returns its
 * UploadResult.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

internal suspend fun uploadLocalImage(localPath: String): UploadResult {
    return OssService.getInstance().uploadImage(localPath)
}
