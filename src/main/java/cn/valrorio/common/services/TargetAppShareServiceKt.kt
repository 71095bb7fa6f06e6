/*
 * Declares one private file-level constant naming a cache subdirectory.
 */
@file:JvmName("TargetAppShareServiceKt")

package cn.valrorio.common.services

private const val TARGET_SHARE_CACHE_DIR = "target_app_share"
