package cn.valrorio.common.services

import android.content.SharedPreferences
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AuthService {

    private var pref: SharedPreferences? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val logger = Logger("AuthService")
    private var sessionMonitorJob: Job? = null
    @Volatile
    private var sessionMonitorEnabled = false
    @Volatile
    private var sessionChecking = false
    @Volatile
    private var sessionInvalidHandling = false

    @Synchronized
    fun startSessionMonitor() {
        // There is no monitoring without a logged-in user id.
        if (getUserId() <= 0L) return
        // The flag is set before the active-job check, so a loop that is still running keeps going
        // instead of ending.
        sessionMonitorEnabled = true
        val job = sessionMonitorJob
        if (job != null && job.isActive) return
        // The job is captured in a lateinit var so the completion handler can compare against
        // exactly this launch.
        lateinit var launchedJob: Job
        launchedJob = scope.launch {
            delay(400L)
            runSessionCheckLoop()
        }
        sessionMonitorJob = launchedJob
        launchedJob.invokeOnCompletion {
            synchronized(this@AuthService) {
                // Only clear the field if it still holds this job, so an old job finishing after a
                // restart cannot wipe out the newer job's reference.
                if (sessionMonitorJob === launchedJob) {
                    sessionMonitorJob = null
                }
            }
        }
    }

    @Synchronized
    fun stopSessionMonitor() {
        sessionMonitorEnabled = false
        sessionMonitorJob?.cancel()
        sessionMonitorJob = null
        // Clearing this flag means a check cut off by cancellation cannot leave a restarted loop
        // skipping checks forever.
        sessionChecking = false
    }

    private suspend fun runSessionCheckLoop() {
        while (sessionMonitorEnabled) {
            var nextDelay = 7000L
            if (sessionChecking || sessionInvalidHandling) {
                delay(nextDelay)
                continue
            }

            sessionChecking = true
            try {
                val result = checkSession()
                if (result.networkError) {
                    nextDelay = 30000L
                } else if (result.valid) {
                    nextDelay = 7000L
                } else {
                    // If handleSessionInvalid returns true, the next check runs at once; otherwise
                    // it is retried after 1.2 s.
                    nextDelay = if (handleSessionInvalid()) -1L else 1200L
                }
            } catch (e: Exception) {
                logger.error("[AuthService] runSessionCheckLoop error", e.message)
                nextDelay = 30000L
            } finally {
                sessionChecking = false
            }

            // A stop that arrives during a check ends the loop here, without waiting out the
            // delay.
            if (!sessionMonitorEnabled) break
            // A negative delay means the next check runs without waiting
            if (nextDelay >= 0) {
                delay(nextDelay)
            }
        }
    }

    suspend fun hasPassword(): Boolean {
        initPreferences()
        val currentUserId = getUserId()
        if (currentUserId <= 0L) return pref?.contains("command_password") ?: false
        val userHasPassword = getUserCommandPassword(currentUserId)
        if (userHasPassword.length == 6) return true
        // The shared password applies only when it was stored for this same user.
        if (getGlobalCommandPasswordUserId() != currentUserId) return false
        return pref?.contains("command_password") ?: false
    }

    suspend fun getPassword(): String {
        initPreferences()
        val currentUserId = getUserId()
        if (currentUserId > 0) {
            val userPassword = getUserCommandPassword(currentUserId)
            if (userPassword.length == 6) return userPassword
            if (getGlobalCommandPasswordUserId() != currentUserId) return ""
        }
        return pref?.getString("command_password", "") ?: ""
    }

    suspend fun setPassword(pwd: String) {
        val currentUserId = getUserId()
        // The shared password is written even with no logged-in user; the per-user copy only when
        // there is a user.
        setGlobalCommandPassword(pwd, currentUserId)
        if (currentUserId <= 0L) return
        setUserCommandPassword(currentUserId, pwd)
    }

    suspend fun removePassword() {
        val currentUserId = getUserId()
        removeGlobalCommandPassword()
        if (currentUserId <= 0L) return
        removeUserCommandPassword(currentUserId)
    }

}
