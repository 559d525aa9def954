/*
 * Forwards Android output-device additions and removals to the module as an onChange event
 * carrying a freshly built route snapshot.
 */
package expo.modules.audioroute

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

internal class AudioDeviceChangeCallback(
  private val module: AudioRouteModule,
) : AudioDeviceCallback() {

  /**
   * The changed devices are ignored, because describe() re-reads every current output instead.
   */
  override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
    module.sendEvent("onChange", module.describe())
  }

  override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
    module.sendEvent("onChange", module.describe())
  }
}
