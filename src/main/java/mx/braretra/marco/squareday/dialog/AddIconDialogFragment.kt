/*
 * Shows a dialog with a searchable four-column grid of icons and reports the chosen icon on save.
 * onCreateDialog inflates the layout, and initializeViews wires the buttons and adapter and starts
 * a coroutine that loads the full icon list into icons. Text typed in the search box filters that
 * stored list and swaps the result into the adapter. Clicking an icon hides the error label, and
 * pressing save with nothing selected shows it. The selection and the dismissal go to whatever
 * listener was set through setIconClickListener.
 */
package mx.braretra.marco.squareday.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.adapter.IconsAdapter
import mx.braretra.marco.squareday.data.model.Icon
import mx.braretra.marco.squareday.utils.IconsUtils

class AddIconDialogFragment : DialogFragment(), IconsAdapter.IconOnClickHandler {

    private var mIconClickListener: IconClickListener? = null
    private var mErrorLabel: TextView? = null
    /**
     * Stays null until initializeViews creates it.
     */
    internal var mIconsAdapter: IconsAdapter? = null
    /**
     * Holds the full, unfiltered list, and every search filters from it. Until the load coroutine
     * finishes it is empty, so earlier searches match nothing.
     */
    internal var icons: List<Icon> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // Without an activity, the dialog gets no custom view, so no buttons or list are wired.
        if (activity != null) {
            // Get the layout inflater
            val inflater = activity?.layoutInflater
            val view: View? = inflater?.inflate(R.layout.dialog_add_icon, null)
            initializeViews(view)
            builder.setView(view)
        }

        // Create the AlertDialog
        return builder.create()
    }

    fun setIconClickListener(listener: IconClickListener?) {
        mIconClickListener = listener
    }

    private fun initializeViews(rootView: View?) {
        val cancelButton = rootView?.findViewById<TextView>(R.id.chooseIconCancelButton)
        val saveButton = rootView?.findViewById<TextView>(R.id.chooseIconSaveButton)
        mErrorLabel = rootView?.findViewById(R.id.chooseIconErrorLabel)
        cancelButton?.setOnClickListener {
            // Dismiss
            dismiss()
        }

        // Save does not dismiss the dialog here. It passes this fragment to the listener, which
        // decides whether to close it.
        saveButton?.setOnClickListener {
            // Pass the selected icon to the listener
            val icon = mIconsAdapter?.getSelected()
            if (icon != null) {
                mIconClickListener?.onIconSelected(icon, this)
            } else {
                // Show error label
                mErrorLabel?.visibility = View.VISIBLE
            }
        }
        val iconsList = rootView?.findViewById<RecyclerView>(R.id.chooseIconList)
        // The adapter starts empty and is filled once the coroutine below has loaded the icons.
        mIconsAdapter = IconsAdapter(context, emptyList(), this)
        val spanCount = 4
        val gridManager = GridLayoutManager(context, spanCount)
        // More performance
        iconsList?.setHasFixedSize(true)
        iconsList?.layoutManager = gridManager
        iconsList?.adapter = mIconsAdapter
        // TODO: Put this somewhere else
        lifecycleScope.launch {
            context?.let {
                icons = IconsUtils.getIconsList(it)
                // Reset icons list
                mIconsAdapter?.swapData(icons)
            }
        }
        // While a filter coroutine is pending, this flag makes later text changes launch nothing
        // new.
        var searching = false
        val iconSearch = rootView?.findViewById<EditText>(R.id.chooseIconSearch)
        iconSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (!searching) {
                    searching = true
                    // TODO: Put this somewhere else like in a ViewModel
                    lifecycleScope.launch {
                        context?.let {
                            s?.let {
                                val newIcons = IconsUtils.getFilteredIconsList(s, icons)
                                // Reset icons list
                                mIconsAdapter?.swapData(newIcons)
                            }
                        }
                        // The flag is cleared even when context or s is null, so later typing can
                        // start a filter again.
                        searching = false
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {}

        })
    }

    interface IconClickListener {
        fun onIconSelected(icon: Icon?, dialog: DialogFragment?)
        fun onDismiss(dialog: DialogFragment?)
    }

    /**
     * Any icon click hides the error label that a save without a selection showed.
     */
    override fun onIconClick(icon: Icon?) {
        mErrorLabel?.visibility = View.INVISIBLE
    }

    /**
     * After dismissing itself, the dialog forwards the dismissal to the listener, if one is set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dismiss()
        mIconClickListener?.onDismiss(this)
    }
}
