/*
 * Turns headset and media-button broadcasts into commands for MusicService: each handled key press
 * becomes an explicit service intent whose action string names the command. For next and previous,
 * the receiver first writes the new play index into the MusicManager singleton, so it is already
 * set when the start-at-index action is sent. The audio-becoming-noisy broadcast is matched but
 * has no action.
 */
package com.wellarix.soundboxblecontrol_android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import com.wellarix.soundboxblecontrol_android.service.MusicService;

public class MusicIntentReceiver extends BroadcastReceiver {
    private static final String TAG = MusicIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            //耳机断开
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Each press sends ACTION_DOWN then ACTION_UP; returning on everything but down makes
            // one press issue one command.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            // Key codes not listed in the switch below are logged here and then ignored.
            Log.e(TAG, "onReceive:" + keyEvent.getKeyCode());
            Intent serviceIntent;
            switch (keyEvent.getKeyCode()) {
                // Headset hook and play/pause share one action, while the play key at the bottom
                // sends a different start action.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // startService delivers the action to the service, creating the service first
                    // if it is not running.
                    serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("KEY_ACTION_PLAYER_PLAYBACK");
                    context.startService(serviceIntent);
                    break;
                // The service has no stop of its own: stop pauses.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("KEY_ACTION_PLAYER_PAUSE");
                    context.startService(serviceIntent);
                    break;
                // Next and previous first set the index from computeNextIndex, then send the
                // start-at-index action.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // In sequential mode with five tracks at index 4, computeNextIndex(false)
                    // wraps to 0 before the service is started.
                    MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(false));
                    serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("KEY_ACTION_PLAYER_START_WITH_PLAYINDEX");
                    context.startService(serviceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(true));
                    serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("KEY_ACTION_PLAYER_START_WITH_PLAYINDEX");
                    context.startService(serviceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("KEY_ACTION_PLAYER_START");
                    context.startService(serviceIntent);
                    break;
            }
        }
    }
}
