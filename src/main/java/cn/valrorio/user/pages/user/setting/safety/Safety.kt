package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.utils.Logger

/**
 * One logger for this file; top-level private keeps it out of the package.
 */
private val logger = Logger("Safety")
