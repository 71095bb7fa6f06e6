/*
 * Uploads a recorded voice file through the OssService instance and returns its UploadResult,
 * wrapped as a suspend function over a CoroutineScope.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult
import kotlinx.coroutines.CoroutineScope

internal class UploadVoiceRecord(
    private val result: ChatVoiceRecordResult) : suspend (CoroutineScope) -> UploadResult {
    override suspend fun invoke(scope: CoroutineScope): UploadResult {
        return OssService.getInstance().uploadFile(result.filePath, "m4a", "audio/mp4", "chat/voice")
    }
}
