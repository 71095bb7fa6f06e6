/*
 * Exposes the shared singleton as a top-level property and a Java-named getter.
 */
package cn.valrorio.common.services

val promptBlockService: PromptBlockService = PromptBlockService.getInstance()
@JvmName("getPromptBlockServiceCall") fun getPromptBlockService() = promptBlockService
