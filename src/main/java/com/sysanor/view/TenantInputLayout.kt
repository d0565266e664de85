/*
 * Shows a tenant entry as either a free-text field or a spinner. The spinner is used whenever the
 * tenant value resources yield at least one item. The second init block builds the adapter and
 * selection listener, finds the inflated children, preselects a prefilled tenant and sets which
 * child is visible. Afterwards tenantName, setError and visibleView all branch on that same
 * adapter-emptiness test. A color passed to setTextColor is stored so the spinner listener can
 * reapply it on later selections.
 */
package com.sysanor.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.sysanor.sysanor.R

class TenantInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    init {
        // Init blocks and property initializers run in source order, so inflating here, before the
        // second init block, is what lets its findViewById calls find the children.
        LayoutInflater.from(context).inflate(R.layout.tenant_input_layout, this)
        orientation = HORIZONTAL

        layoutParams = ViewGroup.LayoutParams(
            /* width = */    ViewGroup.LayoutParams.MATCH_PARENT,
            /* height = */    ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {

        const val UNSELECTED_DEFAULT_TENANT_TEXT = "null"
    }

    private val dropDownAdapter: TenantInputLayoutAdapter
    private val dropDownSelectedListener: DropDownItemSelectedListener
    private val editText: EditText
    private val dropDown: Spinner
    private val domainSuffixView: TextView
    private var textColorOverride: Int? = null

    /**
     * In spinner mode this is null until the listener has received a selection. In text mode all
     * whitespace is removed and the result lowercased, so " My Tenant " becomes "mytenant".
     */
    val tenantName: String?
        get()  {
            if (usingDropDownView()) return dropDownSelectedListener.selectedTenantText

            return editText.text
                .filter { !it.isWhitespace() }
                .toString()
                .lowercase()
        }

    val visibleView: View
        get() = if (usingDropDownView()) dropDown else editText

    init {
        val tenantDisplays = context.resources.getTextArray(R.array.tenant_dropdown_display_array)
        val tenantValues = context.resources.getTextArray(R.array.tenant_dropdown_value_array)
        dropDownAdapter = TenantInputLayoutAdapter.create(context, tenantDisplays, tenantValues)
        dropDownSelectedListener = DropDownItemSelectedListener()

        editText = findViewById(R.id.tenant)
        dropDown = findViewById<Spinner>(R.id.tenant_dropdown).apply {
            adapter = dropDownAdapter
            onItemSelectedListener = dropDownSelectedListener
        }
        domainSuffixView = findViewById<TextView>(R.id.sysanor_domain_suffix).apply {
            // The suffix is shown only when the display array has no entries; the spinner choice
            // depends on the value array instead.
            visibility = if (tenantDisplays.isEmpty()) VISIBLE else GONE
        }

        // Runs after the adapter is attached so that the item indexes it searches exist on the
        // spinner.
        setDropDownSelectionIfNeeded()
        updateVisibility()
    }

    fun setTextColor(@ColorInt textColor: Int) {
        // Stored so onItemSelected can apply it to the spinner's selected view, which the calls
        // below do not reach.
        textColorOverride = textColor
        editText.setTextColor(textColor)
        domainSuffixView.setTextColor(textColor)
        editText.setHintTextColor(ColorUtils.setAlphaComponent(textColor, 168)) // 66% alpha
    }

    fun setError(errorText: CharSequence?) {
        // Spinner mode has no field error to set, so a non-null message is shown as a short toast
        // and null does nothing; in text mode null clears the field error.
        if (usingDropDownView()) {
            errorText?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            return
        }
        editText.error = errorText
    }

    private fun updateVisibility() {
        editText.visibility = if (usingDropDownView()) GONE else VISIBLE
        dropDown.visibility = if (usingDropDownView()) VISIBLE else GONE
    }

    private fun usingDropDownView() = !dropDownAdapter.isEmpty

    private fun setDropDownSelectionIfNeeded() {
        val tenantPreset = resources.getString(R.string.tenant_prefill)

        // The first item whose tenantName equals the prefill string is selected; with no match the
        // spinner keeps its default position.
        for (index in 0 until dropDownAdapter.count) {
            val item = dropDownAdapter.getItem(index)
            val selectedText = item?.tenantName
            if (tenantPreset == selectedText) {
                dropDown.setSelection(index)
                break
            }
        }
    }

    private inner class DropDownItemSelectedListener : AdapterView.OnItemSelectedListener {

        var selectedTenantText: String? = null

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // The selected view comes from the adapter's own layout, so any override color is
            // reapplied on each selection.
            textColorOverride?.let { textColor -> (view as? TextView)?.setTextColor(textColor) }

            // The cast holds because the spinner's adapter holds only TenantItem values.
            val item = parent.getItemAtPosition(position) as TenantInputLayoutAdapter.TenantItem
            selectedTenantText = item.tenantName.toString()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) { /* NO OP */ }
    }
}
