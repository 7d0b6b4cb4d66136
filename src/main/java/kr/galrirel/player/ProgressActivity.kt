/*
 * Shows a looping logo video while six bars fill one per second, then opens the main screen.
 * onCreate builds the view binding and the ExoPlayer, onResume resets the bars and launches a
 * coroutine that fills them, and onPause cancels that coroutine. The finished flag, set once by
 * goToMain, freezes the bars and blocks repeated navigation. The App fields isInProgress and
 * currentScreen track whether this screen is active.
 */
package kr.galrirel.player

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.galrirel.player.databinding.ActivityProgressBinding
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.custom.setSingleClickListener

class ProgressActivity : AppCompatActivity() {
    private val binding by lazy { ActivityProgressBinding.inflate(layoutInflater) }
    private var player: ExoPlayer? = null
    /**
     * Never cleared, so after the first goToMain both setProgressView and goToMain return
     * immediately.
     */
    private var finished = false
    private var progressJob: Job? = null

    /**
     * List order is the fill order, and its size (six) sets the step count.
     */
    private val progressViewList by lazy {
        arrayListOf<View>(
            binding.viewProgress1,
            binding.viewProgress2,
            binding.viewProgress3,
            binding.viewProgress4,
            binding.viewProgress5,
            binding.viewProgress6
        )
    }

    //region # LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.hide()

        LogUtil.writeAppLog("[Progress] onCreate")
        App.currentScreen = "progress"

        initializePlayer()

        // Leaving for settings finishes this screen; the pause that follows cancels the progress
        // job before it can open the main screen.
        binding.viewSetting.setSingleClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.writeAppLog("[Progress] onResume")

        App.isInProgress = true
        App.currentScreen = "progress"
        // Resets to all gray because a paused run may have left bars partly filled.
        setProgressView(0)

        binding.tvVersion.text = App.VERSION_NAME()

        startFakeProgressFlow()
    }

    override fun onPause() {
        super.onPause()
        App.isInProgress = false
        // onResume starts the progress again from the first bar
        progressJob?.cancel()
        LogUtil.writeAppLog("[App] ProgressActivity paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the view first so it no longer holds the player being released.
        binding.playerView.player = null
        player?.release()
        player = null
    }
    //endregion

    private fun initializePlayer() {
        // Plays the raw logo resource through an android.resource URI built from the package name
        // and resource id.
        player = ExoPlayer.Builder(this).build().also { exoPlayer ->
            binding.playerView.player = exoPlayer
            exoPlayer.setMediaItem(
                MediaItem.fromUri(
                    Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(packageName)
                        .appendPath(R.raw.logo.toString())
                        .build()
                )
            )
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }

    // Fills the progress bars one per delay step, then opens the main screen
    private fun startFakeProgressFlow() {
        val delayMillis = 1000L
        val totalSteps = progressViewList.size

        // Each onResume launches a new loop in lifecycleScope, and onPause cancels it; finished
        // makes only the first goToMain navigate.
        progressJob = lifecycleScope.launch {
            // With six bars, steps 1 to 5 each fill a bar and wait 1000 ms; step 6 fills all and
            // navigates with no wait, about 5 s after resume.
            for (step in 1..totalSteps) {
                setProgressView(step)

                if (step < totalSteps) {
                    delay(delayMillis)
                } else {
                    goToMain()
                }
            }
        }
    }

    fun setProgressView(value: Int) {
        if (finished) return

        // Clamps the value, so 9 paints all six white and -1 paints all gray.
        val progress = value.coerceIn(0, progressViewList.size)

        progressViewList.take(progress).forEach {
            it.setBackgroundResource(R.color.white)
        }

        progressViewList.drop(progress).forEach {
            it.setBackgroundResource(R.color.gray)
        }
    }

    fun goToMain() {
        if (finished) return
        finished = true
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task rather than
        // stacking a new one.
        startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) })
        finish()
    }
}
