/*
 * Tests configService against a LocalServer that serves AES-encrypted replies for the config and
 * banner paths. A refresh applies the config, caches it in StorageUtils, and parses the banners. A
 * second refresh soon after makes no request. A later refresh does reach the server, but its reply
 * with code 500 changes nothing.
 */
package cn.valrorio.core

import cn.valrorio.core.services.Banner
import cn.valrorio.core.services.SecurityService
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.StorageUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

// core sits below the app's Entry, so it runs under a plain Application
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConfigServiceTest {
    @Test
    fun refreshAppliesAndCachesReplyThenThrottlesAndIgnoresFailedCode() = runBlocking {
        LocalServer().use { server ->
            val storage = StorageUtils.getInstance(RuntimeEnvironment.getApplication())
            // The config reply reports success under "code", while the banner reply uses "status".
            server.replies["/app/system/config"] = 200 to
                SecurityService.aesEncrypt("""{"code":200,"data":{"carVersion":"V2","hot":"a, ,b","tianditu":"yes"}}""")
            server.replies["/app/get/banners"] = 200 to
                SecurityService.aesEncrypt("""{"status":200,"data":[{"id":3,"img":"i.png","title":"T"}]}""")
            configService.onPageShowRefresh()
            configService.onAppHide()
            val config = configService.getConfig()
            // "a, ,b" becomes ["a","b"], so items are trimmed and blank ones dropped. "yes"
            // becomes true.
            assertEquals(Triple("V2", listOf("a", "b"), true), Triple(config.carVersion, config.hot, config.tianditu))
            assertEquals(listOf(Banner(id = 3, img = "i.png", title = "T")), configService.getBanners())
            // The applied config is also written to storage under the app config.
            assertEquals("V2", storage.getAppConfig()?.get("carVersion"))

            server.replies["/app/system/config"] = 200 to SecurityService.aesEncrypt("""{"code":500,"data":{"carVersion":"V3"}}""")
            configService.onPageShowRefresh()
            configService.onAppHide()
            // Still one hit: a refresh this soon after the last one is throttled and never reaches
            // the server.
            assertEquals(1, server.hits("/app/system/config"))
            // Sleeping 1300 ms lets the next refresh pass the throttle.
            Thread.sleep(1300)
            configService.onPageShowRefresh()
            configService.onAppHide()
            assertEquals(2, server.hits("/app/system/config"))
            // The second request went out, but its code 500 was ignored, so V2 stays.
            assertEquals("V2", configService.getConfig().carVersion)
        }
    }
}
