/*
 * The first access to httpManager fetches the singleton and binds it into ConfigService as that
 * service's HTTP client.
 */
@file:JvmName("HttpManagerKt")

package cn.valrorio.core.services

val httpManager: HttpManager = HttpManager.getInstance().also { manager ->
    ConfigService.bindHttpClient(HttpManagerClientAdapter(manager))
}
@JvmName("getHttpManagerCall") fun getHttpManager() = httpManager
