package cn.valrorio.msg.services

import cn.valrorio.core.services.httpManager

//获取合同信息
//入参：contractId -> 合同ID
suspend fun fetchContractById(contractId: Long) =
    httpManager.post<Map<String, Any?>>(
        "contract/get/contractById",
        mapOf("id" to contractId)
    )
