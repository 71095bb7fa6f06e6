/*
 * Calls visitPage with the fixed value 64 and returns its Int, the type leaveSharePage takes.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.systemService

suspend fun visitSharePage(): Int = systemService.visitPage(64)
