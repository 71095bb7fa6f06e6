package cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree

import cn.valrorio.core.services.httpManager

private suspend fun fetchSubjectStatus(
    userId: Long,
    targetBsId: Long,
    node: SubjectTreeNode
): Map<String, Any?> {
    // The subject is identified to the server only by its code, together with the user and target
    // book set.
    return httpManager.post(
        "finance/subject/status/get",
        mapOf(
            "uid" to userId,
            "bsId" to targetBsId,
            "code" to node.code
        )
    )
}
