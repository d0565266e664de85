/*
 * Holds a child web view and a close button, and hands that web view back through a
 * WebView.WebViewTransport message. initialize must run before show: it stores the handler, passes
 * the web view to the transport and sends the message. show then asks the handler to add this
 * container. destroy runs from the close button or from a back press the web view doesn't consume.
 * It removes the container through the same handler, blanks and destroys the web view, and clears
 * the handler, so a later show throws.
 */
package com.sysanor.axonifylib

import android.content.Context
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout

class ChildWebViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val webView: SysanorWebView
    private val closeButton: View
    /**
     * Null until initialize and again after destroy. show uses the null case to detect that
     * initialize was skipped.
     */
    private var handler: SysanorWebChromeClientHandler? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.webview_child_container_layout, this, true)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView = findViewById(R.id.sysanor_webview)
        // Lets getContainerFor find this container from its web view
        webView.setTag(R.id.child_web_view_container, this)
        closeButton = findViewById(R.id.close)
    }

    fun initialize(handler: SysanorWebChromeClientHandler, resultMsg: Message) {
        this.handler = handler
        webView.setSysanorWebChromeClientHandler(handler)
        closeButton.setOnClickListener { destroy() }
        // The message's obj must be a WebViewTransport, or this cast throws. sendToTarget delivers
        // the transport with this container's web view set.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.setWebView(webView)
        resultMsg.sendToTarget()
    }

    fun show() {
        handler?.addChildWebView(this)
            ?: throw RuntimeException("Initialize not called for ChildWebViewContainer")
    }

    fun destroy() {
        handler?.removeChildWebView(this)
        handler = null
        webView.apply {
            loadUrl("about:blank")
            setSysanorWebChromeClientHandler(null)
            destroy()
        }
    }

    fun handleBackPress(): Boolean {
        // Always returns true. A back press the web view can't handle closes this container rather
        // than passing on to the caller.
        if (!webView.handleBackPress()) destroy()
        return true
    }

    fun onResume() {
        webView.apply {
            onResume()
            resumeTimers()
            wakeApplication()
        }
    }

    fun onPause() {
        webView.apply {
            // Steps run in the reverse order of onResume.
            sleepApplication()
            pauseTimers()
            onPause()
        }
    }

    companion object {

        @JvmStatic
        fun getContainerFor(view: WebView): ChildWebViewContainer? =
            view.getTag(R.id.child_web_view_container) as? ChildWebViewContainer
    }
}
