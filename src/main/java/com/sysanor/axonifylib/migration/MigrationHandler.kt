package com.sysanor.axonifylib.migration

import com.sysanor.axonifylib.SysanorWebViewFragment

/**
 * Forwards the migration / authentication flow events to the web view fragment.
 */
class MigrationHandler(private val sysanorWebViewFragment: SysanorWebViewFragment) {

    /**
     * Callback for when the authentication process is required.
     */
    fun onLoginRequired() {
        // A login request is answered by showing the migration instructions to the user; this
        // handler opens no login screen of its own.
        sysanorWebViewFragment.showMigrationInstructions()
    }

    /**
     * Callback for when the login process is complete.
     */
    fun onSuccessfulLogin() {
        sysanorWebViewFragment.onSuccessfulLogin()
    }

    /**
     * Resets the migration instructions to re-appear on the screen.
     */
    fun resetMigrationInstructions() {
        sysanorWebViewFragment.resetMigrationInstructions()
    }
}
