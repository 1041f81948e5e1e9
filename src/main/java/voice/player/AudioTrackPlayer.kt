/*
 * Plays 16-bit PCM byte chunks through a streaming AudioTrack and estimates the level of the audio
 * that has actually been played. enqueue puts chunks on pendingQueue, and a playback thread takes
 * them, writes them to the track, then moves them to readyQueue. A periodic position listener
 * turns the advance of the playback head into a byte count, drains that many bytes from readyQueue
 * and computes playbackLevel from them. When readyQueue runs dry, a delayed main-looper message
 * clears the level once the played time has passed. Chunks enqueued before startPlayback wait in
 * pendingQueue, and stopPlayback ends the thread and releases the track.
 */
package voice.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import level.LevelCalculator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Queue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue

class AudioTrackPlayer(
  private val codecSampleRate: Int,
  private val numChannels: Int,
) {
  companion object {
    private const val TAG = "SoulFunCallEngine"

    private const val MESSAGE_ID_DISPLAY_LEVEL = 1001
    /**
     * Lower bound on the delay before the level is cleared, so very short played spans still keep
     * the level shown briefly.
     */
    private const val MESSAGE_DELAY_MS_DISPLAY_LEVEL = 20L

    private const val BYTES_PER_SAMPLE = 2
  }

  private var writtenSamples = 0
  private val audioTrack = createAudioTrack()
  /**
   * Blocking queue, so the playback thread sleeps in take() until a chunk arrives.
   */
  private val pendingQueue: BlockingQueue<ByteArray> = LinkedBlockingQueue()
  /**
   * Holds chunks already written to the track until the listener has counted them as played;
   * concurrent because the playback thread adds and the listener polls.
   */
  private val readyQueue: Queue<ByteArray> = ConcurrentLinkedQueue()
  private var playbackThread: PlaybackThread? = null

  /**
   * Playback head position in frames at the previous notification.
   */
  private var lastHeadPosition = 0
  /**
   * Bytes per frame: 2 for mono and 4 otherwise, matching the mask chosen in channelMaskFor.
   */
  private val frameBytes = computeFrameBytes()
  /**
   * Offset into the head chunk of readyQueue already counted as played.
   */
  private var consumedBytes = 0
  /**
   * Null means no recent audio: it starts null and is reset by the handler message or a marker.
   */
  private var playbackLevel: Double? = null
  /**
   * Runs on the main looper and clears the level when the delayed message from the position
   * listener fires.
   */
  private val handler = Handler(Looper.getMainLooper()) {
    if (it.what == MESSAGE_ID_DISPLAY_LEVEL) {
      playbackLevel = null
    }
    true
  }

  private fun createAudioTrack(): AudioTrack {
    val channelMask = channelMaskFor(numChannels)
    // The minimum buffer size for these settings is used as the track's buffer size.
    val bufSize = AudioTrack.getMinBufferSize(codecSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
    return buildAudioTrack(
      sampleRate = codecSampleRate,
      channelMask = channelMask,
      bufSize = bufSize,
    )
  }

  private fun buildAudioTrack(sampleRate: Int, channelMask: Int, bufSize: Int): AudioTrack {
    val attr = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    val format = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setChannelMask(channelMask)
      .setSampleRate(sampleRate).build()

    return AudioTrack(attr, format, bufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
  }

  private fun channelMaskFor(channelCount: Int): Int {
    return if (channelCount == 1) {
      AudioFormat.CHANNEL_OUT_MONO
    } else {
      AudioFormat.CHANNEL_OUT_STEREO
    }
  }

  private fun computeFrameBytes(): Int {
    val channelCount = if (numChannels == 1) 1 else 2
    return BYTES_PER_SAMPLE * channelCount
  }

  private fun releaseTrack() {
    Log.d(TAG, "releaseAudioReleases")
    audioTrack.release()
  }

  fun getPlaybackLevel(): Double? = playbackLevel

  /**
   * Returns false if play() throws or the track does not reach PLAYSTATE_PLAYING; only in the
   * second case is the track released here.
   */
  fun startPlayback(): Boolean {
    try {
      audioTrack.play()
    } catch (e: IllegalStateException) {
      Log.e(TAG, "AudioTrack.play failed: ${e.message}")
      return false
    }
    if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
      releaseTrack()
      Log.e(TAG, "AudioTrack.play failed -- incorrect state: ${audioTrack.playState}")
      return false
    }

    audioTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
      override fun onMarkerReached(track: AudioTrack) {
        playbackLevel = null
      }

      override fun onPeriodicNotification(track: AudioTrack?) {
        track ?: return
        if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
          val currentHeadPosition = track.playbackHeadPosition
          // Example: stereo, head moved from 1000 to 1256 gives 256 frames * 4 = 1024 bytes.
          val playedBytes = (currentHeadPosition - lastHeadPosition) * frameBytes
          if (playedBytes > 0) {
            // Collect the bytes played since the last notification to compute the level
            val playedBuffer = ByteBuffer.allocate(playedBytes)
            var remainingBytes = playedBytes
            while (remainingBytes > 0) {
              val chunk = readyQueue.peek() ?: break
              // consumedBytes is the offset into the head chunk, and a chunk is polled only once
              // fully read. If readyQueue runs short, the rest of playedBuffer stays zero.
              val startPos = consumedBytes
              // Example: head chunk of 600 bytes with offset 0 and 1024 bytes wanted takes all 600
              // and polls it; a next chunk of 1000 then gives 424 and leaves consumedBytes at 424.
              val length = if (chunk.size - consumedBytes > remainingBytes) {
                consumedBytes += remainingBytes
                remainingBytes
              } else {
                val readBytes = chunk.size - consumedBytes
                consumedBytes = 0
                readyQueue.poll()
                readBytes
              }
              playedBuffer.put(chunk, startPos, length)
              remainingBytes -= length
            }
            val audioFrames = ByteBuffer.wrap(playedBuffer.array())
            val samples = ShortArray(playedBytes / 2)
            // Two bytes per sample in native order, so 1024 bytes yield 512 samples for the level
            // calculation.
            audioFrames.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
            playbackLevel = LevelCalculator.calculateLevel(samples)
          }
          // An empty readyQueue means all written audio has been counted as played; any earlier
          // clear message is dropped so only the newest one is pending.
          if (readyQueue.isEmpty()) {
            handler.removeMessages(MESSAGE_ID_DISPLAY_LEVEL)
            val message = Message.obtain()
            message.what = MESSAGE_ID_DISPLAY_LEVEL
            // Example: 441 frames at 44100 Hz is 10 ms, which is raised to the 20 ms minimum.
            val playedMs = ((currentHeadPosition - lastHeadPosition) * 1000.0 / track.playbackRate).toLong()
            handler.sendMessageDelayed(message, playedMs.coerceAtLeast(MESSAGE_DELAY_MS_DISPLAY_LEVEL))
          }
          lastHeadPosition = currentHeadPosition
        }
      }
    })
    // The period is in frames, so the listener fires each time another 512 frames have played.
    audioTrack.setPositionNotificationPeriod(512)
    playbackThread = PlaybackThread("VoiceAudioTrackThread").also {
      it.start()
    }
    return true
  }

  /**
   * requestStop ends the loop after the current chunk, and interrupt wakes a thread blocked in
   * take().
   */
  fun stopPlayback() {
    playbackThread?.requestStop()
    playbackThread?.interrupt()
    playbackThread = null
    audioTrack.setPlaybackPositionUpdateListener(null)
    releaseTrack()
  }


  inner class PlaybackThread(name: String) : Thread(name) {
    @Volatile
    private var running: Boolean = true
    fun requestStop() {
      running = false
    }

    override fun run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
      try {
        while (running) {
          // Blocks until a chunk is available; an interrupt here ends the thread through the
          // InterruptedException branch.
          val data = pendingQueue.take()
          if (data != null) {
            writtenSamples += data.size / 2
            val written = audioTrack.write(data, 0, data.size)
            if (written != data.size) {
              Log.e(TAG, "AudioTrack write played invalid number of bytes: $written")
            }
            // A negative result is an error code from the track, which ends the loop after this
            // chunk.
            if (written < 0) {
              running = false
              Log.e(TAG, "AudioTrack write failed: $written")
            }
            readyQueue.add(data)
          }
        }
        // Reached only when the loop ends through running becoming false; the interrupt path exits
        // without calling stop().
        audioTrack.stop()
        Log.d(TAG, "AudioTrack.stop is down")
      } catch (e: InterruptedException) {
        Log.e(TAG, "AudioTrack thread interrupted")
      } catch (e: IllegalStateException) {
        Log.e(TAG, "AudioTrack.stop failed: ${e.message}")
      }
    }
  }

  fun enqueue(bytes: ByteArray) {
    pendingQueue.add(bytes)
  }
}
