// Stand-in for the phone's audio output, compiled with the tests only: a Robolectric shadow of
// android.media.AudioTrack whose writes take as long as their frames play and that fires the
// periodic position event, which Robolectric's own AudioTrack never does.
package stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@Implements(AudioTrack::class)
class ShadowPlayingAudioTrack : ShadowAudioTrack() {
  companion object {
    // AudioTrack's NATIVE_EVENT_NEW_POS
    private const val NATIVE_EVENT_NEW_POS = 4
  }

  @RealObject
  private lateinit var track: AudioTrack

  @Volatile
  private var notificationPeriod = 0

  @Implementation
  protected fun native_set_pos_update_period(updatePeriod: Int): Int {
    notificationPeriod = updatePeriod
    return AudioTrack.SUCCESS
  }

  @Implementation
  protected fun native_get_playback_rate(): Int = track.sampleRate

  @Implementation
  override fun native_write_byte(
    audioData: ByteArray,
    offsetInBytes: Int,
    sizeInBytes: Int,
    format: Int,
    isBlocking: Boolean,
  ): Int {
    // The write blocks while its frames play, as on the phone.
    val frames = sizeInBytes / track.format.frameSizeInBytes
    TimeUnit.NANOSECONDS.sleep(frames * 1_000_000_000L / track.sampleRate)
    val headBefore = track.playbackHeadPosition
    val written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking)
    val period = notificationPeriod
    if (period > 0 && track.playbackHeadPosition / period > headBefore / period) {
      ReflectionHelpers.callStaticMethod<Unit>(
        AudioTrack::class.java,
        "postEventFromNative",
        ClassParameter(Any::class.java, WeakReference(track)),
        ClassParameter(Int::class.java, NATIVE_EVENT_NEW_POS),
        ClassParameter(Int::class.java, 0),
        ClassParameter(Int::class.java, 0),
        ClassParameter(Any::class.java, null),
      )
    }
    return written
  }
}
