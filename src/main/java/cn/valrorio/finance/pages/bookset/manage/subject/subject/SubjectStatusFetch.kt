package cn.valrorio.finance.pages.bookset.manage.subject.subject

import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode

/** 调用后端接口获取科目状态。 */
internal suspend fun fetchSubjectStatus(userId: Long, targetBsId: Long, node: SubjectTreeNode): Map<String, Any> = httpManager
    .post(
        "finance/subject/status/get",
        mapOf("uid" to userId, "bsId" to targetBsId, "code" to node.code),
    )
