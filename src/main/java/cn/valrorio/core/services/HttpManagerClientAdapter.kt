/*
 * Lets ConfigService send POST requests through HttpManager by forwarding each call unchanged.
 */
package cn.valrorio.core.services

internal class HttpManagerClientAdapter(
    private val manager: HttpManager
) : ConfigHttpClient() {
    override suspend fun <T> post(url: String, data: Any?): T = manager.post(url, data)
}
