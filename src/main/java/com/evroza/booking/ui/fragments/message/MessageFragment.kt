/*
 * Shows a single text message: newInstance stores it in the arguments bundle, and onCreateView
 * inflates the layout and copies it into the description view.
 */
package com.evroza.booking.ui.fragments.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evroza.booking.R

class MessageFragment : Fragment() {

    companion object {
        private const val ARG_MESSAGE = "arg_message"

        fun newInstance(message: String?): MessageFragment {
            val fragment = MessageFragment()
            val args = Bundle()
            // Kept in arguments rather than a constructor parameter so the message survives the
            // system recreating the fragment.
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.message_fragment, container, false)
        val textViewDescription: TextView = view.findViewById(R.id.message_description)

        // A null or missing message leaves the layout's own text in place.
        arguments?.getString(ARG_MESSAGE)?.let {
            textViewDescription.text = it
        }

        return view
    }
}
