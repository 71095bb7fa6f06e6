package cn.valrorio.common.services

import cn.valrorio.common.utils.UniShowModalResult

import kotlinx.coroutines.CancellableContinuation

/**
 * 持久弹窗服务内部任务。
 * 通过 continuation 等待弹窗关闭结果。
 */
internal data class PromptModalTask(
    val id: Long,
    val request: PromptModalRequest,
    val continuation: CancellableContinuation<UniShowModalResult>,
    val createdAt: Long,
)
