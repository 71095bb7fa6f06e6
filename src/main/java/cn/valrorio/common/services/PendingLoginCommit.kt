/*
 * Groups a user with its result map and login report context.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo

internal data class PendingLoginCommit(
	val user: UserInfo,
	val resultMap: Map<String, Any?>,
	val reportContext: LoginReportContext
)
