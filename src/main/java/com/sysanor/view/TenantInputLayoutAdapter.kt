/*
 * Builds spinner items by pairing tenant values with display labels by index, and keeps items
 * whose label is empty out of sight in the open dropdown.
 */
package com.sysanor.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class TenantInputLayoutAdapter(
    context: Context,
    items: List<TenantItem>
) :  ArrayAdapter<TenantInputLayoutAdapter.TenantItem>(
    context,
    android.R.layout.simple_spinner_item,
    0,
    items
) {
    companion object {
        fun create(context: Context,
                   displayArray: Array<CharSequence>,
                   valueArray: Array<CharSequence>): TenantInputLayoutAdapter {
            // Item count follows valueArray; a value with no display entry gets null and falls
            // back to its own name, so three values with two displays give a third item labelled
            // by its value.
            val items = valueArray.mapIndexed { index, name ->
                val display: CharSequence? = if (index < displayArray.size) displayArray[index] else null
                TenantItem(display, name)
            }
            return TenantInputLayoutAdapter(context, items)
        }
    }

    data class TenantItem(private val rawDisplayText: CharSequence?, val tenantName: CharSequence) {

        val displayText: String
            get() = (rawDisplayText ?: tenantName).toString()

        /**
         * ArrayAdapter renders items through toString, so this is the text shown.
         */
        override fun toString() = displayText
    }

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Empty-label items get a zero-height, gone TextView so they take no room in the list; passing
     * null instead of convertView stops such a hidden view from being reused for a visible item.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = if (isEmptyItem(position)) {
        TextView(parent.context).apply {
            height = 0
            visibility = View.GONE
        }
    } else super.getDropDownView(position, null, parent)


    private fun isEmptyItem(position: Int): Boolean {
        val item = getItem(position)
        return item == null || item.displayText.isEmpty()
    }
}
