/*
 * Runs one question screen by publishing every state through one LiveData that the fragment
 * observes. processMedia sends the logo and background paths, then starts a countdown whose ticks
 * go to the same LiveData. submitAnswer posts the answer and, once the call returns, sends
 * CallNextMedia. timerJob is the only state shared between calls, and it stops a second countdown
 * from starting while one runs.
 */
package com.evroza.booking.ui.fragments.question

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evroza.booking.model.Content
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.RetrofitClient
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuestionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written only through value, so every update must come from the main thread.
     */
    val mQuestionStateManger = MutableLiveData<QuestionState>()
    private var timerJob: Job? = null
    private val application: Context = application.applicationContext
    // observer for question fragment communicator
    fun questionCommunicator(): LiveData<QuestionState> {

        return mQuestionStateManger
    }

    fun processMedia(media: Content) {

        try {
            val logo = media.logo
            // The text "false" is treated like a missing logo, and nothing is sent.
            if (logo != null && logo != "false") {
                mQuestionStateManger.value = (QuestionState.LoadLogo(logo))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val background = media.background
            if (background != null && background != "false") {
                // If the observer is inactive, it gets only the latest value, so the logo set just
                // above can be replaced by this one before it is seen.
                mQuestionStateManger.value = (QuestionState.MediaBackground(background))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Duration is read as milliseconds, since ticks are 1000 ms and emitted values are divided
        // by 1000.
        startCountdownTimer(media.duration.toLong(), 1000)
    }

    sealed class QuestionState {
        data class LoadLogo(val path: String):QuestionState()
        data class MediaBackground(val path: String):QuestionState()
        data class CountDownTimer(val time: Long) : QuestionState()
        data object CallNextMedia : QuestionState()
    }

    //function to send the answer and media id in request
    fun submitAnswer(answer: String, mediaID: String) {
        // This try only catches errors raised before the launch, such as reading the token; errors
        // inside the coroutine go to the handler.
        try {
            val token =  BasePref.INSTANCE.getString(CONSTANT.code.toString())
            // A failed request is only logged; the question stays as it is.
            viewModelScope.launch(CoroutineExceptionHandler { _, e -> Log.e(TAG, "submitAnswer: ", e) }) {
                // When offline, nothing is sent and no state changes.
                if (AppUtils.isNetworkAvailable()) {


                    val response = withContext(Dispatchers.IO) {
                        RetrofitClient.apiService.postQuestion(token, mediaID, answer)
                    }


                    val data = response.body()
                    Log.d(TAG, "submitAnswer response $data")
                    // The body is only logged; the next media is asked for once the call returns.
                    mQuestionStateManger.value = QuestionState.CallNextMedia

                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "submitAnswer: ", e)
        }
    }

    /**
     * The loop includes zero. With duration 2500 and interval 1000, it emits 2, 1, 0 and stops at
     * -500.
     */
    private fun countdownTimer(duration: Long, interval: Long): Flow<Long> = flow {
        var remainingTime = duration
        while (remainingTime >= 0) {
            emit(remainingTime / 1000)
            delay(interval)
            remainingTime -= interval
        }
    }.flowOn(Dispatchers.Default)


    private fun startCountdownTimer(duration: Long, interval: Long) {
        // A view made again for the same question keeps the running countdown.
        if (timerJob?.isActive == true) return
        // The flow produces on Default but collects on the main thread, so setting value is
        // allowed; the job ends when the view model is cleared.
        timerJob = viewModelScope.launch {
            countdownTimer(duration, interval).collect { time ->
                mQuestionStateManger.value = (QuestionState.CountDownTimer(time))

            }
        }
    }

    companion object {
        const val TAG = "QuestionViewModel"
        const val SAD = "sad"
        const val HAPPY = "happy"
        const val NEUTRAL = "neutral"
    }

}
