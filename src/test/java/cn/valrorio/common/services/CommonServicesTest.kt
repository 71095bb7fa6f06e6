/*
 * Exercises the local session pieces under Robolectric: StorageUtil's user id and consent flags,
 * CacheService key handling, the auth and user services' runtime user, and EventUtil listener
 * bookkeeping. StorageUtil comes from getInstance and has its user id cleared before each test, so
 * every case starts signed out.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommonServicesTest {
    private lateinit var storage: StorageUtil

    @Before
    fun setUp() {
        storage = StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        storage.clearUserId()
    }

    @Test
    fun storedSessionLastsUntilLogout() {
        assertTrue(storage.saveUserId(5L))
        assertEquals(5L, storage.getUserId())
        storage.clearUserId()
        assertFalse(storage.hasUserId())
    }

    @Test
    fun privacyConsentCountsOnlyForTheCurrentVersion() {
        // Granting privacy consent for version "0" is not enough for hasAgreedProtocol;
        // setAgreeProtocol then turns the flag on and off.
        assertTrue(storage.setPrivacyConsentGranted(true, "0"))
        assertFalse(storage.hasAgreedProtocol())
        assertTrue(storage.setAgreeProtocol(true))
        assertTrue(storage.hasAgreedProtocol())
        assertTrue(storage.setAgreeProtocol(false))
        assertFalse(storage.hasAgreedProtocol())
    }

    @Test
    fun cacheTrimsKeysIgnoresBlankOnesAndForgetsRemoved() {
        val cache = CacheService.getInstance()
        // Keys are trimmed, so " k " is stored as "k". A key that trims to empty is ignored, which
        // the null lookup for " " confirms.
        cache.set(" k ", "v")
        cache.set("  ", "x")
        assertEquals("v", cache.get("k"))
        assertNull(cache.get(" "))
        cache.remove("k")
        assertFalse(cache.has("k"))
    }

    @Test
    fun signedOutSessionRefusesUserAndSave() = runBlocking {
        // With no user hydrated, neither service reports a user, and saving the default user is
        // refused.
        authService.hydrateRuntimeUser(null)
        assertNull(authService.getCurrentUser())
        assertNull(userService.getRuntimeUserInfo())
        assertFalse(userService.saveLocalUser(userService.user))
    }

    @Test
    fun setRuntimeUserKeepsValidUserAndResetsOnInvalidId() {
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        assertEquals(7L, userService.getRuntimeUserInfo()?.userId)
        // A valid id also reaches storage under currentUserId; the negative id that follows resets
        // the runtime id to 0.
        assertEquals(7L, storage.get("currentUserId", 0L))
        userService.setRuntimeUser(userService.user.copy(userId = -3L))
        assertEquals(0L, userService.getRuntimeUserId())
    }

    @Test
    fun eventsReachListenersUntilTheyAreRemoved() {
        val got = mutableListOf<Any?>()
        val first = EventUtil.on("ctest") { got.add("a:$it") }
        // A listener that throws does not stop the others from being called; the set comparison
        // leaves their call order open.
        EventUtil.on("ctest") { throw IllegalStateException("boom") }
        EventUtil.on("ctest") { got.add("b:$it") }
        EventUtil.fire("ctest", 1)
        assertEquals(setOf("a:1", "b:1"), got.toSet())
        EventUtil.off("ctest", first)
        got.clear()
        EventUtil.fire("ctest", 2)
        assertEquals(listOf("b:2"), got)
        // off with only the id finds the listener's event by itself, and off with only the event
        // name drops every listener left on that event.
        val byIdAlone = EventUtil.on("c_test") { got.add("c:$it") }
        EventUtil.off(byIdAlone)
        assertFalse(EventUtil.hasListeners("c_test"))
        EventUtil.off("ctest")
        assertFalse(EventUtil.hasListeners("ctest"))
    }
}
