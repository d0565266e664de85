/*
 * Holds the outcome of an upload request: picked content URIs on Success, the camera capture URI
 * on Camera, or a reason on Failure.
 */
package com.sysanor.axonifylib

import android.net.Uri

/**
 * Wrapper class for receiving the result of the upload activity.
 */
sealed class UploadActivityContractResult {
    data class Success(val uris: Array<Uri>) : UploadActivityContractResult() {
        /**
         * Compares and hashes the array by its contents, since arrays otherwise use identity.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Success) return false
            return uris.contentEquals(other.uris)
        }

        override fun hashCode(): Int {
            return uris.contentHashCode()
        }
    }
    data class Camera(val uri: Uri) : UploadActivityContractResult()

    data class Failure(val message: String) : UploadActivityContractResult()
}
