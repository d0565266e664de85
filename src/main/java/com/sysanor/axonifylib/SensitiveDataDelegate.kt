package com.sysanor.axonifylib

/**
 * Implemented by the host to hide or show sensitive content, such as tokens, on screen.
 */
interface SensitiveDataDelegate {
    fun toggleSensitiveContent(shouldHideSensitiveContent: Boolean)
}
