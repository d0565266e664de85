/*
 * Passes page progress, custom view show and hide requests, and child web view add and remove
 * calls straight to the fragment it was built with. It keeps no state of its own.
 */
package com.sysanor.axonifylib

import android.view.View
import android.webkit.WebChromeClient

class SysanorWebChromeClientHandler(private val sysanorWebViewFragment: SysanorWebViewFragment) {

    fun onProgressChanged(newProgress: Int) {
        sysanorWebViewFragment.updateSplashScreenProgress(newProgress)
    }

    fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        sysanorWebViewFragment.showCustomView(view, callback)
    }

    fun hideCustomView() {
        sysanorWebViewFragment.hideCustomView()
    }

    fun addChildWebView(view: ChildWebViewContainer) {
        sysanorWebViewFragment.addChildWebView(view)
    }

    fun removeChildWebView(view: ChildWebViewContainer) {
        sysanorWebViewFragment.removeChildWebView(view)
    }
}
