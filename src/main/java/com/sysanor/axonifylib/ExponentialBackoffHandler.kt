/*
 * Runs an operation on its own handler thread and retries it with growing delays until it yields a
 * non-null value or the retries run out. Each try is posted to that thread's looper, so the
 * operation and all callbacks run there, one after another. onCompleted follows either onSuccess
 * or the final onFailure.
 */
package com.sysanor.axonifylib

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ExponentialBackoffHandler(
    private val maxRetries: Int = 5,
    private val initialDelay: Duration = 1.toDuration(DurationUnit.SECONDS),
    private val maxDelay: Duration = 10.toDuration(DurationUnit.SECONDS),
    private val backoffFactor: Double = 2.0,
    private val handlerThread: HandlerThread = HandlerThread("ExponentialBackoffHandler")
) {
    /**
     * Counts the failures of the current operation; it is reset when the operation succeeds or
     * gives up, so a reused handler gives the next operation all its retries.
     */
    private var retryCount: Int = 0
    private val looper: Looper

    private val handler: Handler

    init {
        // A thread passed in that is already running is reused. Otherwise it is started here,
        // because its looper is only available once the thread runs.
        if (!handlerThread.isAlive) handlerThread.start()
        looper = handlerThread.looper
        handler = Handler(looper)
    }

    fun <T> attempt(
        operation: () -> T?,
        onSuccess: (T) -> Unit,
        onFailure: ((Exception) -> Unit)? = null,
        onCompleted: (() -> Unit)? = null
    ) {
        handler.post {
            try {
                val retrievedVal = operation.invoke()
                // A null result goes down the same retry path as a thrown exception.
                if(retrievedVal == null) throw Exception("Unable to retrieve data from operation")
                retryCount = 0
                onSuccess(retrievedVal)
                onCompleted?.invoke()
            } catch (e: Exception) {
                // With the default maxRetries of 5, the operation runs at most 6 times: the first
                // try plus retries 1 through 5.
                retryCount++
                if (retryCount <= maxRetries) {
                    // Going back through attempt posts the retry to the same thread once the delay
                    // ends.
                    handler.postDelayed(
                        { attempt(operation, onSuccess, onFailure, onCompleted) }, calculateDelayMillis(retryCount)
                    )
                } else {
                    retryCount = 0
                    onFailure?.invoke(e)
                    onCompleted?.invoke()
                }
            }
        }
    }

    // Grows the initial delay by backoffFactor per retry, capped at maxDelay
    internal fun calculateDelayMillis(retryCount: Int): Long {
        if (retryCount <= 0) throw RuntimeException("Retry count must be greater than 0")
        // With the defaults, retries 1 to 5 wait 1000, 2000, 4000, 8000 and 10000 ms. The last
        // would be 16000 but is capped by maxDelay.
        return min(
            (initialDelay.inWholeMilliseconds * backoffFactor.pow(retryCount - 1)).toLong(),
            maxDelay.inWholeMilliseconds
        )
    }

    /**
     * quitSafely drops delayed retries that are not yet due, and later posts to the handler do not
     * run.
     */
    internal fun quitSafely() {
        if (handlerThread.isAlive) handlerThread.quitSafely()
    }
}
