/*
 * Wraps the fapiao HTTP endpoints as one shared service, with each method sending its params
 * through httpManager.post. getFapiaoList and getTaitou copy the raw response and replace its
 * "data" entry with typed models. The other methods return the raw response unchanged. The one
 * instance comes from getInstance.
 */
package cn.valrorio.payment.services

import cn.valrorio.core.services.HttpManager
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.GetFapiaoListResult
import cn.valrorio.payment.models.TaitouItem
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

class FapiaoService private constructor() {

    companion object {
        /**
         * Volatile makes an instance set inside the lock visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var instance: FapiaoService? = null

        fun getInstance(): FapiaoService {
            // Double-checked locking: the second null check inside synchronized stops two racing
            // threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: FapiaoService().also { instance = it }
            }
        }
    }

    /**
     * 获取发票列表
     */
    suspend fun getFapiaoList(params: Map<String, Any>): Map<String, Any> {
        val raw: Map<String, Any> = httpManager.post("fapiao/getFapiao", params)
        // If "data" is not a map, the raw response is returned as is, so callers must handle both
        // shapes.
        val data = asMap(raw["data"]) ?: return raw
        // The copy keeps every other response key, such as code or msg, and leaves raw unmodified.
        val out = raw.toMutableMap()
        out["data"] = GetFapiaoListResult(data)
        return out
    }

    /**
     * 获取抬头信息列表
     */
    suspend fun getTaitou(params: Map<String, Any>): Map<String, Any> {
        // Copying first keeps the caller's map unchanged when the timestamp is added.
        val bodyParams = params.toMutableMap().apply {
            // A fresh millisecond value makes each request body distinct from earlier ones.
            this["_refreshAt"] = System.currentTimeMillis()
        }
        val raw: Map<String, Any> = httpManager.post(
            "fapiao/getTaitou",
            bodyParams,
        )
        val out = raw.toMutableMap()
        // Unlike getFapiaoList, "data" is replaced unconditionally, with each element wrapped as a
        // TaitouItem.
        out["data"] = asMapList(raw["data"]).map { TaitouItem(it) }
        return out
    }

    /**
     * 申请发票
     */
    suspend fun apply(params: Map<String, Any>): Map<String, Any> {
        return httpManager.post("fapiao/apply", params)
    }

    /**
     * 修改抬头信息
     */
    suspend fun uptTaitou(params: Map<String, Any>): Map<String, Any> {
        return httpManager.post("fapiao/uptTaitou", params)
    }

    /**
     * 删除抬头信息
     */
    suspend fun delTaitou(params: Map<String, Any>): Map<String, Any> {
        return httpManager.post("fapiao/delTaitou", params)
    }
}
