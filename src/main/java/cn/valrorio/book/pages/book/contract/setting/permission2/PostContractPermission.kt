/*
 * Posts the contact's userId and the bookId, with a fixed type value, to the contract permission
 * endpoint and returns the response map.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import cn.valrorio.core.services.httpManager

/*
    合约权限信息修改提交
 */
internal suspend fun postContractPermission(item: ContractManagerPermissionContact, bookId: Long): Map<String, Any> {
    return httpManager.post(
        url = "accountBook/set/contract/permission",
        data = mapOf(
            "userId" to item.userId,
            "bookId" to bookId,
            "type" to "6",
        ),
    )
}
