/*
 * Abstract client contract: subclasses implement a suspending post whose result type the caller
 * chooses.
 */
package cn.valrorio.core.services

abstract class ConfigHttpClient {
    abstract suspend fun <T> post(url: String, data: Any? = null): T
}
