package cn.valrorio.common.utils

import androidx.compose.runtime.mutableStateMapOf

// Reload count per image url: an image keys its Kamel resource on it, so a refresh fetches the
// images again (a failed load is not cached).
val kamelImageReloads = mutableStateMapOf<String, Int>()

fun refreshKamelImage(urls: List<String>) {
    urls.forEach { kamelImageReloads[it] = (kamelImageReloads[it] ?: 0) + 1 }
}
