/*
 * Starts playback when an A2DP device reports a connected state, provided the Bluetooth autoplay
 * setting allows it and no call is in progress. Playback waits until the media session connection
 * reports connected, then plays once.
 */
package com.valreVel.cloudPlayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import android.util.Log
import androidx.lifecycle.Observer

class BluetoothStateChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action!!
        Log.d(TAG, "onReceive: $action")
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action) {
            val connectionState =
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                if (SettingsUtils.isBluetoothAutoplayAllowed(context)) {
                    // isInCall can throw SecurityException without the phone-state permission. Any
                    // failure of this check is logged and autoplay goes ahead.
                    try {
                        val tm =
                            context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                        if(tm!!.isInCall) {
                            Log.d(TAG, "isInCall, aborting autoplay")
                            return
                        }
                    } catch (e: SecurityException) {
                        Log.e(TAG, "isInCall security error", e)
                    } catch (e: Exception) {
                        Log.e(TAG, "isInCall error", e)
                    }
                    // The Java Companion field (not the nested class of that name) holds getInstance.
                    val sessions = MediaSessionConnection.Companion
                    val connection: MediaSessionConnection =
                        sessions.getInstance(context)
                    // waits for the session to connect once, then starts playback
                    lateinit var observer: Observer<Boolean?>
                    // lateinit lets the lambda refer to its own observer so it can remove it.
                    // Removal comes before play, so later true values do not start playback again.
                    observer = Observer { aBoolean ->
                        if (aBoolean == true) {
                            connection.connectedState.removeObserver(observer)
                            val trc = connection.transportControls
                            trc?.play()
                        }
                    }
                    // observeForever needs no lifecycle owner, and if the state is already true,
                    // LiveData delivers it immediately.
                    connection.connectedState.observeForever(observer)
                }
            }
        }
    }

    companion object {
        private const val TAG = "BluetoothStateChangeReceiver"
    }
}
