/*
 * Stacks child web view containers, each stretched to fill this layout, and is visible only while
 * it holds at least one. The last child added is on top and gets back presses, while destroy,
 * resume and pause go to every child. While a custom view is shown the layout is hidden, and
 * onHideCustomView restores visibility from the current child count.
 */
package com.sysanor.axonifylib

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.util.concurrent.atomic.AtomicInteger

class ChildWebViewLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Source of child view ids, starting at 1 for the first child.
     */
    private val counter = AtomicInteger()

    fun addChildWebView(child: ChildWebViewContainer) {
        visibility = VISIBLE
        addView(child)
        // Both sizes are MATCH_CONSTRAINT, so the four edge constraints below stretch the
        // child to fill this layout.
        child.layoutParams = LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT)
        // The id must be set before the ConstraintSet below connects edges by it.
        child.id = counter.incrementAndGet()
        ConstraintSet().apply {
            // Cloning copies the constraints already in place, so applyTo keeps the earlier
            // children pinned as well as the new one.
            clone(this@ChildWebViewLayout)
            connect(child.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
            connect(child.id, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM)
            connect(child.id, ConstraintSet.START, id, ConstraintSet.START)
            connect(child.id, ConstraintSet.END, id, ConstraintSet.END)
        }.applyTo(this)
    }

    fun removeChildWebView(child: ChildWebViewContainer) {
        removeView(child)
        if (!hasChildWebViews()) visibility = GONE
    }

    fun handleBackPress(): Boolean = getTopChildWebView()?.handleBackPress() ?: false

    fun destroyAllChildWebViews() = forEachChild { destroy() }

    fun onResume() = forEachChild { onResume() }

    fun onPause() = forEachChild { onPause() }

    fun onShowCustomView() {
        visibility = GONE
    }

    fun onHideCustomView() {
        visibility = if (hasChildWebViews()) VISIBLE else GONE
    }

    private fun hasChildWebViews(): Boolean = childCount > 0

    private fun getTopChildWebView(): ChildWebViewContainer? =
        if (hasChildWebViews()) getChildWebViewAt(childCount - 1) else null

    /**
     * Unchecked cast: every child of this layout must be a ChildWebViewContainer.
     */
    private fun getChildWebViewAt(index: Int): ChildWebViewContainer =
        getChildAt(index) as ChildWebViewContainer

    private fun forEachChild(action: ChildWebViewContainer.() -> Unit) {
        for (i in 0 until childCount) getChildWebViewAt(i).action()
    }
}
