/*
 * Runs one plugin action per proxy activity and ties it to the life of that activity. onCreate
 * reads the type, listens for the finish broadcast of that type, then asks the plugin to start the
 * action. Activity results go back to the plugin under the same type, and onDestroy stops
 * listening and ends the action. The type is the only state, and it keys every call to the plugin.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Started by GooglePlayPlugin with a "type" extra, so that an action such as sign-in runs from an
 * activity of the plugin's own. It shows nothing, hands its activity results to the plugin, and
 * finishes on the broadcast that GooglePlayPlugin.stopProxyActivity sends for its type.
 */
public class UnityProxyActivity extends Activity {

    /**
     * The type is appended to this, so each type has its own action and a finish reaches only
     * proxies of that type.
     */
    public static final String ACTION_FINISH = "com.fenvono.unityandroidgoogleplayplugin.UnityProxyActivity.ACTION_FINISH";

    private String type;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        IntentFilter filter = new IntentFilter(ACTION_FINISH + type);
        // From Android 13 a receiver for the app's own broadcasts says that it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
        // Started only after the receiver is registered, so a finish sent while the action runs is
        // heard.
        GooglePlayPlugin.instance().startTypeAction(type, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GooglePlayPlugin.instance().handleActivityResult(type, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        GooglePlayPlugin.instance().stopTypeAction(type);
        super.onDestroy();
    }
}
