package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

/**
 * The prompt to tell the developers what the driver thinks of the app. MainFragment opens it
 * again once LeaveFeedbackUntil (seconds) is less than 20 days ahead; each showing counts in
 * LeaveFeedbackCount and puts the next one two weeks away, or half a year away once the driver
 * chose to write.
 */
class LeaveFeedbackFragment : Fragment() {

    companion object {
        private const val DAY = 24 * 3600L
        private const val NEXT_AFTER_SHOWN = (20 + 14) * DAY
        private const val NEXT_AFTER_WRITTEN = (20 + 180) * DAY
    }

    private val prefs get() = requireContext().getSharedPreferences("TADRIVER", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val count = prefs.getInt("LeaveFeedbackCount", 0)
            prefs.edit {
                putInt("LeaveFeedbackCount", count + 1)
                putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 + NEXT_AFTER_SHOWN)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.leave_feedback_fragment, container, false)
        ViewCompat.requireViewById<View>(v, R.id.bWriteFeedback).setOnClickListener {
            prefs.edit { putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 + NEXT_AFTER_WRITTEN) }
            (parentFragment as MainFragment).showSendFeedbackFragment()
        }
        ViewCompat.requireViewById<View>(v, R.id.bFeedbackLater).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        return v
    }
}
