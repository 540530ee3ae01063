/*
 * Robolectric tests of the token bridges LateProvider and DeferredProvider, of
 * AppBackgroundListener and of ActivityCallback's sign-in logging. Each provider test swaps the
 * task its Firebase interface returns between calls and resolves the dependency partway through
 * with Later. Token-change notifications are held in QueueExecutor, so the test controls when they
 * reach the listener.
 */
package callbacks

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApiNotAvailableException
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.appcheck.interop.AppCheckTokenListener
import com.google.firebase.appcheck.interop.InternalAppCheckTokenProvider
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.internal.IdTokenListener
import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.database.connection.PersistentConnection
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.internal.InternalTokenResult
import com.google.firebase.internal.api.FirebaseNoSignedInUserException
import de.raltelix.hsk.MainActivity
import de.raltelix.hsk.TestSupport
import de.raltelix.hsk.content.KeyExchangeData
import de.raltelix.hsk.content.UserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    /** A Deferred resolved later by the test, as Firebase components resolve an optional dependency. */
    class Later<T> : Deferred<T> {
        /**
         * Handlers registered so far; resolve calls each once. resolve keeps no value, so a
         * handler added after it is never called.
         */
        private val handlers = mutableListOf<Deferred.DeferredHandler<T>>()
        fun resolve(value: T) = handlers.forEach { it.handle(Provider { value }) }
        override fun whenAvailable(handler: Deferred.DeferredHandler<T>) { handlers += handler }
    }

    /** Holds the runnables handed to it until the test runs them. */
    class QueueExecutor : AbstractExecutorService() {
        val queue = mutableListOf<Runnable>()
        fun runAll() { queue.forEach { it.run() }; queue.clear() }
        /**
         * Only queues; nothing runs until runAll, and then on the test thread.
         */
        override fun execute(r: Runnable) { queue += r }
        /**
         * Lifecycle methods do nothing; the tests never shut the executor down.
         */
        override fun shutdown() {}
        override fun shutdownNow() = mutableListOf<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(t: Long, u: TimeUnit) = true
    }

    /**
     * Every callback appends a tagged string, so one list records answers, errors and changes in
     * order.
     */
    private val got = mutableListOf<String?>()
    private val tokenListener = object : TokenProvider.GetTokenCompletionListener {
        override fun onSuccess(token: String?) { got += "ok:$token" }
        override fun onError(error: String?) { got += "error:$error" }
    }
    private val changes = TokenProvider.TokenChangeListener { got += "change:$it" }

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Clears got, asks for an unforced token, lets the main looper run and returns the one answer;
     * single fails the test on zero or two answers.
     */
    private fun token(provider: TokenProvider): String? {
        got.clear()
        provider.getToken(false, tokenListener)
        TestSupport.idle()
        return got.single()
    }

    @Test
    fun lateProviderAnswersAuthTokensAndForwardsChanges() {
        // A var, so each step can swap the task the auth provider hands back.
        var result: Task<GetTokenResult> = Tasks.forResult(GetTokenResult("auth-token", emptyMap()))
        var idListener: IdTokenListener? = null
        val auth = object : InternalAuthProvider {
            override fun getAccessToken(force: Boolean) = result
            override fun getUid() = "uid"
            // Captures the listener the provider registers once auth is available.
            override fun addIdTokenListener(l: IdTokenListener) { idListener = l }
            override fun removeIdTokenListener(l: IdTokenListener) {}
        }
        val deferred = Later<InternalAuthProvider>()
        val provider = LateProvider(deferred)
        val executor = QueueExecutor()
        // Registered before auth exists, so the test checks that it still gets changes after
        // resolution.
        provider.addTokenChangeListener(executor, changes)
        // Before resolution the provider answers success with a null token, not an error.
        assertEquals("ok:null", token(provider))

        deferred.resolve(auth)
        assertEquals("ok:auth-token", token(provider))
        // No signed-in user also counts as success without a token.
        result = Tasks.forException(FirebaseNoSignedInUserException("none"))
        assertEquals("ok:null", token(provider))
        // The same holds when the API is unavailable.
        result = Tasks.forException(FirebaseApiNotAvailableException("no api"))
        assertEquals("ok:null", token(provider))
        result = Tasks.forException(IllegalStateException("boom"))
        // Any other failure is an error carrying the exception's message.
        assertEquals("error:boom", token(provider))

        idListener!!.onIdTokenChanged(InternalTokenResult("next"))
        // The change is only queued: got still holds the single answer from the last token call.
        assertEquals(1, got.size)
        executor.runAll()
        // Running the queue delivers the new token to the change listener.
        assertEquals("change:next", got.last())
    }

    @Test
    fun deferredProviderAnswersAppCheckTokensAndForwardsChanges() {
        // Builds an App Check result with a fixed token.
        fun tokenResult(t: String) = object : AppCheckTokenResult() { override fun getToken() = t }
        var result: Task<AppCheckTokenResult> = Tasks.forResult(tokenResult("ac-token"))
        var acListener: AppCheckTokenListener? = null
        val appCheck = object : InternalAppCheckTokenProvider {
            override fun getToken(force: Boolean) = result
            override fun addAppCheckTokenListener(l: AppCheckTokenListener) { acListener = l }
        }
        val deferred = Later<InternalAppCheckTokenProvider>()
        val provider = DeferredProvider(deferred)
        val executor = QueueExecutor()
        provider.addTokenChangeListener(executor, changes)
        // The same null success comes before App Check is available.
        assertEquals("ok:null", token(provider))

        deferred.resolve(appCheck)
        assertEquals("ok:ac-token", token(provider))
        // App Check failures are errors, even the kinds the auth provider answers with no token.
        result = Tasks.forException(FirebaseApiNotAvailableException("no api"))
        assertEquals("error:no api", token(provider))

        acListener!!.onAppCheckTokenChanged(tokenResult("ac-next"))
        // As with auth, the change waits in the queue until runAll.
        assertEquals(1, got.size)
        executor.runAll()
        assertEquals("change:ac-next", got.last())
    }

    @Test
    fun backgroundListenerInterruptsAndResumesConnection() {
        val calls = mutableListOf<String>()
        val connection = object : PersistentConnection {
            override fun interrupt(reason: String) { calls += "interrupt:$reason" }
            override fun resume(reason: String) { calls += "resume:$reason" }
        }
        // The host has no members; only the connection receives calls.
        val listener = AppBackgroundListener(object : ConnectionHost {}, connection)
        listener.onBackgroundStateChanged(true)
        listener.onBackgroundStateChanged(false)
        // true interrupts and false resumes, both with the same reason string.
        assertEquals(listOf("interrupt:app_in_background", "resume:app_in_background"), calls)
    }

    @Test
    fun signInCallbackLogsResult() {
        // Built without running its lifecycle.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-partner-1", "user-partner-1", TestSupport.UID))
        val callback = ActivityCallback(activity)
        // A success, then a failure, logged in that order.
        callback.onComplete(Tasks.forResult(Any()))
        callback.onComplete(Tasks.forException<Any>(IllegalStateException("bad token")))
        // Each log line as a pair of level and message.
        val logs = ShadowLog.getLogsForTag(activity.tag).map { it.type to it.msg }
        assertEquals(Log.DEBUG to "authenticateFirebase:signInWithCustomToken:success", logs[0])
        // logs[1], written between the two results, is not checked.
        assertEquals(Log.WARN to "signInWithCustomToken:failure", logs[2])
        // The token stays out of the log.
        assertEquals("authenticateFirebase token failed", logs[3].second)
        // Checked over every line, not just the failure message.
        assertTrue(logs.none { it.second.contains(TestSupport.UID) })
    }
}
