package com.evroza.booking.ui.fragments.question

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.evroza.booking.R
import com.evroza.booking.ui.fragments.BaseFragment

class QuestionFragment : BaseFragment() {


    private lateinit var questionViewModel: QuestionViewModel
    private lateinit var timerView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var feedbackView: TextView
    private lateinit var backgroundImageView: ImageView
    private lateinit var logoImageView: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.question_fragment, container, false)

        // Scoped to this fragment, so it outlives configuration changes but not the fragment's
        // removal.
        questionViewModel = ViewModelProvider(this).get(QuestionViewModel::class.java)

        // Initialize UI components
        timerView = view.findViewById(R.id.view_timer)
        progressBar = view.findViewById(R.id.progressBarCircle)
        val questionTextView: TextView = view.findViewById(R.id.question)
        feedbackView = view.findViewById(R.id.feedback)
        backgroundImageView = view.findViewById(R.id.background)
        logoImageView = view.findViewById(R.id.logo)

        // Observe ViewModel state changes
        questionViewModel.questionCommunicator().observe(viewLifecycleOwner) { state ->
            when (state) {
                is QuestionViewModel.QuestionState.LoadLogo -> {
                    loadLogo(state.path)
                }

                is QuestionViewModel.QuestionState.MediaBackground -> {
                    loadBackground(state.path)
                }

                is QuestionViewModel.QuestionState.CountDownTimer -> {
                    handleTimer(state.time)
                }

                is QuestionViewModel.QuestionState.CallNextMedia -> {
                    handleNextMedia()
                }

            }
        }

        // Set the question text from the content
        questionTextView.text = content.question

        // Set up smiley click listeners
        view.findViewById<View>(R.id.smiley_happy).setOnClickListener {
            handleAnswerClick("happy")
        }
        view.findViewById<View>(R.id.smiley_neutral).setOnClickListener {
            handleAnswerClick("neutral")
        }
        view.findViewById<View>(R.id.smiley_sad).setOnClickListener {
            handleAnswerClick("sad")
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Processed once the observer is active, so the logo and the background states each
        // arrive; a stop clears the images, and a resume loads them again.
        questionViewModel.processMedia(content)
    }

    /**
     * Handle smiley click events
     */
    private fun handleAnswerClick(answer: String) {
        // Only the first click submits: the check also shows the feedback, so later clicks see it
        // visible and are dropped.
        if (!isFeedbackVisible()) {
            questionViewModel.submitAnswer(answer, content.id)
        }
    }


    /**
     * Move on to the next media in the playlist
     */
    private fun handleNextMedia() {
        // With no playlistController the timer ending does nothing.
        playlistController?.nextMedia(currentPlaylist())
    }

    /**
     * Handle timer updates
     */
    private fun handleTimer(time: Long) {
        timerView.text = time.toString()
        // The bar takes the same number as the text, cast to Int, so its max must use the same
        // unit.
        progressBar.progress = time.toInt()
    }

    /**
     * Return true if feedback is already visible, otherwise make it visible and return false
     */
    private fun isFeedbackVisible(): Boolean {
        if (feedbackView.visibility == View.VISIBLE) {
            return true
        }
        feedbackView.visibility = View.VISIBLE
        return false
    }

    /**
     * Load background media
     */
    private fun loadBackground(path: String) {
        Glide.with(this).load(path).into(backgroundImageView)
    }

    /**
     * Load logo image
     */
    private fun loadLogo(path: String) {
        Glide.with(this).load(path).into(logoImageView)
    }

    override fun onStop() {
        super.onStop()
        // Cancels pending loads and frees the images while stopped; onResume loads them again.
        Glide.with(this).clear(logoImageView)
        Glide.with(this).clear(backgroundImageView)


    }
}
