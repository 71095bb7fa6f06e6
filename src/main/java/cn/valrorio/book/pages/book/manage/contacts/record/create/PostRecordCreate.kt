package cn.valrorio.book.pages.book.manage.contacts.record.create

import cn.valrorio.common.models.RecordCreateSaveParams
import cn.valrorio.core.services.httpManager

/**
 * 提交档案保存请求，调用 /memberDoc/upt 接口。
 *
 * @param request 已完整填充的保存请求参数。
 * @return 接口响应映射表。
 */
internal suspend fun postRecordCreate(request: RecordCreateSaveParams): Map<String, Any?> {
    // The request is flattened with toMap before posting, so only what toMap emits reaches the
    // server; the raw response map is returned unchecked for the caller to interpret.
    return httpManager.post("/memberDoc/upt", request.toMap())
}
