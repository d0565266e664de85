package com.sysanor.axonifylib

/**
 * Implemented by the host to show the app store's review flow when the web app asks for it.
 */
interface MobileReviewDelegate {
    fun showReviewMobileApp()
}
