// Stand-in for Google's sample sign-in helper, GameHelper, which signs in to Play games services.
// Here a sign-in needs no screen: it succeeds, on the main thread after the call, when the device
// holds a Google account, and then connects the client.
package com.google.example.games.basegameutils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** The activity that sign-in and the games screens start from. */
    public Activity mActivity;

    private final GoogleApiClient mClient = new GoogleApiClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GameHelperListener mListener;
    private boolean mConnecting;

    private final Runnable mSignIn = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            if (AccountManager.get(mActivity).getAccountsByType("com.google").length > 0) {
                mClient.connect();
                mListener.onSignInSucceeded();
            } else {
                mListener.onSignInFailed();
            }
        }
    };

    /**
     * clientsToUse is ignored here, while GameHelper builds its client from the APIs it names.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    /**
     * Empty here; in GameHelper it decides whether onStart connects.
     */
    public void setConnectOnStart(boolean connectOnStart) {
    }

    /**
     * Empty here; GameHelper shows error dialogs on a failed sign-in when this is set.
     */
    public void setShowErrorDialogs(boolean showErrorDialogs) {
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void beginUserInitiatedSignIn() {
        mConnecting = true;
        mHandler.removeCallbacks(mSignIn);
        mHandler.post(mSignIn);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mSignIn);
        mConnecting = false;
        mClient.disconnect();
    }

    /** Sign-in here starts no screen, so no result belongs to it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }
}
