/*
 * Checks the library's rules that need no running page: SysanorError sub-code categories, the URL
 * helpers in SysanorLibUtils, how UploadActivityContract folds accept types into picker and
 * capture intents, and ExponentialBackoffHandler's delays and retry loop. The retry tests run the
 * handler on a fresh HandlerThread with a 1 ms initial delay. They step the main looper clock with
 * advanceUntil until a success, completion or failure callback has fired.
 */
package com.sysanor.axonifylib

import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import com.sysanor.ChooserParams
import com.sysanor.app
import com.sysanor.forgetFileProviderRoots
import com.sysanor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun forgetPhotoRoots() = forgetFileProviderRoots()

    @Test
    fun errorSubCodesMapToTheirCategories() {
        // Each sub-code maps to the category in the same position, for example -12 to 102 and 9021
        // to 104.
        val categories = listOf(-1, -12, -8, 9021, -14, 3, -7).map { SysanorError.getErrorFromSubCode(it).errorCode }
        assertEquals(listOf(101, 102, 103, 104, 107, 108, 110), categories)
        // An unmatched sub-code such as 42 falls back to category 101 with sub-code 0, while -6
        // keeps its sub-code under 103.
        assertEquals(SysanorError(101, 0), SysanorError.getErrorFromSubCode(42))
        assertEquals(SysanorError(103, -6), SysanorError.getErrorFromSubCode(-6))
    }

    @Test
    fun queryParametersAreRemovedAndRedirectsRead() {
        // Removing b keeps the other parameters in their order and keeps the #/home fragment.
        assertEquals(
            "https://acme.sysanor.com/training/index.html?a=1&c=3#/home",
            SysanorLibUtils.removeQueryParameterFromURL("https://acme.sysanor.com/training/index.html?a=1&b=2&c=3#/home", "b")
        )
        // An empty parameter name leaves the URL unchanged, and an empty URL gives null.
        assertEquals("https://x.sysanor.com/?a=1", SysanorLibUtils.removeQueryParameterFromURL("https://x.sysanor.com/?a=1", ""))
        assertNull(SysanorLibUtils.removeQueryParameterFromURL("", "a"))

        // The redirectTo value is percent-decoded and returned; the other parameters are dropped.
        assertEquals(
            "https://acme.sysanor.com/training/index.html#/home",
            SysanorLibUtils.getRedirectFromURL(
                "https://acme.sysanor.com/training/auth.html?x=1&redirectTo=https%3A%2F%2Facme.sysanor.com%2Ftraining%2Findex.html%23%2Fhome&y=2"
            )
        )
        // A URL with no redirectTo comes back as it is, and null stays null.
        assertEquals("https://acme.sysanor.com/a?x=1", SysanorLibUtils.getRedirectFromURL("https://acme.sysanor.com/a?x=1"))
        assertNull(SysanorLibUtils.getRedirectFromURL(null))
    }

    @Test
    fun redirectSchemesAreSanitized() {
        // Each entry is trimmed and lowercased, and only the part before ':' is kept. Entries
        // whose scheme is empty, such as ":nothing" and "", are dropped, and order is kept.
        assertEquals(
            listOf("com.sysanor.sysanor", "https", "myapp"),
            SysanorLibUtils.sanitizeRedirectSchemes(listOf(" Com.Sysanor.Sysanor ", "https://x.sysanor.com/cb", "myapp:", ":nothing", ""))
        )
    }

    @Test
    fun loginAndTrainingHomeUrlsMatchOnlyTheAppsDomains() {
        // The host must be exactly one label in front of one of the app's domains. Host and path
        // match without regard to case, but the path must match exactly, so a trailing slash
        // fails.
        assertTrue(SysanorLibUtils.isLoginUrl("https://acme.sysanor.com/training/auth.html?x=1"))
        assertTrue(SysanorLibUtils.isLoginUrl("https://ACME.ccindex.cn/Training/Auth.html"))
        assertFalse(SysanorLibUtils.isLoginUrl("https://acme.example.com/training/auth.html"))
        assertFalse(SysanorLibUtils.isLoginUrl("https://a.acme.sysanor.com/training/auth.html"))
        assertFalse(SysanorLibUtils.isLoginUrl("https://acme.sysanor.com/training/auth.html/"))

        // Both index.html and mobile.html count as the training home, and a query does not stop
        // the match.
        assertTrue(SysanorLibUtils.isTrainingHomepage("https://acme.sysanor.com/training/index.html"))
        assertTrue(SysanorLibUtils.isTrainingHomepage("https://acme.ccindex.cn/training/mobile.html?x=1"))
        assertFalse(SysanorLibUtils.isTrainingHomepage("https://acme.example.com/training/index.html"))
        assertFalse(SysanorLibUtils.isTrainingHomepage("https://a.acme.sysanor.com/training/index.html"))
    }

    @Test
    fun uploadAcceptTypesChooseThePickerAndTheCaptureIntents() {
        // Types are lowercased and reduced to a category wildcard or an extension. Five inputs
        // give four entries because the result is a set.
        val contract = UploadActivityContract()
        assertEquals(
            setOf("image/*", "*/*", "audio/*", ".pdf"),
            contract.getFilteredAcceptTypesSet(arrayOf("IMAGE/PNG", "video/", "audio/mp3/", ".PDF", "weird"))
        )

        // Returns the chooser's main intent first, then its initial intents in order.
        fun intents(vararg types: String): List<Intent> {
            val chooser = contract.createIntent(app, ChooserParams(*types))
            @Suppress("DEPRECATION")
            val extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
            @Suppress("DEPRECATION")
            return listOf(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!) + extra
        }
        val audio = intents("audio/*")
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, MediaStore.Audio.Media.RECORD_SOUND_ACTION), audio.map { it.action })
        assertEquals("audio/*", audio[0].type)
        val any = intents("*/*", "image/png")
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT), any.map { it.action })
        assertEquals("*/*", any[1].type)
        assertEquals("*/*", intents("image/png", "text/plain")[0].type)
    }

    @Test
    fun backoffDelaysGrowToTheirCapAndRetriesEndInSuccessOrFailure() {
        val handler = ExponentialBackoffHandler()
        // Delays double from 1000 ms and stop at the 10000 ms cap: attempt 5 would be 16000, so it
        // is cut to 10000.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 10000L, 10000L), (1..6).map { handler.calculateDelayMillis(it) })
        handler.quitSafely()

        val calls = AtomicInteger()
        var token: String? = null
        val completed = AtomicInteger()
        // The first two calls return null and count as not done. The third returns the token, so
        // onSuccess and onCompleted each run once after 3 calls.
        ExponentialBackoffHandler(initialDelay = 1.milliseconds, handlerThread = HandlerThread("success")).attempt(
            operation = { if (calls.incrementAndGet() < 3) null else "token" },
            onSuccess = { token = it },
            onCompleted = { completed.incrementAndGet() }
        )
        advanceUntil { completed.get() == 1 }
        assertEquals("token", token)
        assertEquals(3, calls.get())

        var failure: Exception? = null
        val failed = AtomicInteger()
        // With maxRetries 2, an operation that always throws runs 3 times: the first call plus two
        // retries. onFailure then gets the thrown exception.
        val reused = ExponentialBackoffHandler(maxRetries = 2, initialDelay = 1.milliseconds, handlerThread = HandlerThread("failure"))
        reused.attempt(
            operation = { failed.incrementAndGet(); throw IllegalStateException("no token") },
            onSuccess = { _: String -> },
            onFailure = { failure = it }
        )
        advanceUntil { failure != null }
        assertEquals("no token", failure!!.message)
        assertEquals(3, failed.get())

        // The same handler must work again after a failure. calls is at 3, so call 4 returns null
        // and call 5 succeeds within the two retries.
        reused.attempt(
            operation = { if (calls.incrementAndGet() < 5) null else "later" },
            onSuccess = { token = it },
            onFailure = { failure = it }
        )
        // The wait also ends if a new failure arrives, so a failed run stops the loop and the
        // assert below reports it.
        advanceUntil { token == "later" || failure!!.message != "no token" }
        assertEquals("later", token)
    }

    /** Moves the clock on until [done] holds, so that the handler's delayed retries come due. */
    private fun advanceUntil(done: () -> Boolean) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        done()
    }
}
