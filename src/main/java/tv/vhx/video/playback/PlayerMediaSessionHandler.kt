package tv.vhx.video.playback

import android.support.v4.media.session.MediaSessionCompat

/**
 * Media session callback of a player: players extend it to react to Bluetooth/headset media
 * buttons (play, pause, skip) while registered on [VHXPlayerService].
 */
abstract class PlayerMediaSessionHandler : MediaSessionCompat.Callback()
