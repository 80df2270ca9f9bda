/*
 * Bridges Unity calls to Google Play Games on Android: it checks that Play services are installed,
 * builds one GameHelper on the context activity, signs in through a proxy activity started by
 * type, opens the achievement and leaderboard screens, unlocks achievements, submits scores, and
 * reads or writes named saved-game snapshots. Results go back to Unity only as string messages: to
 * the GooglePlayManager object for sign-in, achievement and score results, and to the
 * IcloudManager object, as small JSON objects, for snapshot reads and writes. Calls need an order:
 * setContext first, then Init, which builds mHelper only when the services are found, and only
 * then Authenticate and the rest. Shared state is the static instance, mHelper, the availability
 * flags and a pending dashboard request that the sign-in callbacks consume.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Code to handle calls from Unity pushed to the Android plugin.
    
    public class GooglePlayPlugin implements
        GameHelper.GameHelperListener {

    /**
     * Client flags that getGameHelper ORs into the mask given to GameHelper; with saved games on,
     * CLIENT_GAMES | CLIENT_SNAPSHOT is 1 | 8 = 9.
     */
    public static final int							CLIENT_GAMES 								= 1;
    public static final int							CLIENT_PLUS 								= 2;
    public static final int							CLIENT_ALL 									= 11;
    public static final int							CLIENT_SNAPSHOT 							= 8;
    
    /**
     * Set only in getGameHelper, just before the helper is built, so changing it after mHelper
     * exists does not reach the helper.
     */
    protected int									mRequestedClients 							= CLIENT_GAMES;
    
        /**
         * Recomputed by SetGooglePlayAvailable on each IsGooglePlayAvailable and Init call; it is
         * false until then, so OnPause, OnResume and OnDestroy return early before Init.
         */
        private boolean									bIsGooglePlayAvailable_ 					= false;
        /**
         * Copied from Init's argument only when the services are available; it picks the client
         * mask and is read once, when mHelper is built.
         */
        private boolean									bIsGooglePlaySavedGamesAvailable_ 			= false;
       
        /**
         * Written both by instance() and by every constructor call, so the most recently built
         * plugin is the one returned.
         */
        private static GooglePlayPlugin					instance;
        public GameHelper 								mHelper;

        /**
         * Must be an Activity: getGameHelper casts it, and stopTypeAction puts it back as the
         * helper's activity after a sign-in.
         */
        private Context									context;
        
        private static int REQUEST_NONE = -1;
        /**
         * Names the dashboard to open once a fallback sign-in succeeds; REQUEST_NONE means the
         * sign-in was asked for itself, so its result goes to Unity. The two request codes are
         * also the startActivityForResult codes.
         */
        int 									requestLaunchDashboardId_ 					= REQUEST_NONE;
        private static int REQUEST_ACHIEVEMENTS                                                     = 11111;
        private static int REQUEST_LEADERBOARDS 	                                        		= 22222;
    
        /**
         * Sent to the proxy activity as the "type" extra and appended to its finish broadcast
         * action; only TYPE_AUTHENTICATE is acted on by startTypeAction and stopTypeAction.
         */
        public static final String TYPE_SHOW_ACHIEVEMENTS        = "Achievements";
        public static final String TYPE_SHOW_LEADERBOARD         = "Leaderboard";
        public static final String TYPE_AUTHENTICATE             = "Authenticate";

        /**
         * Set when startTypeAction starts a sign-in and cleared by either sign-in callback; while
         * it is set, OnResume starts sign-in again.
         */
        boolean isAuthenticating = false;
        /**
         * Set when onSignInSucceeded opens the matching dashboard; cleared by startTypeAction and
         * onSignInFailed.
         */
        boolean startAchievements = false;
        boolean startLeaderboard = false;                            

        /**
         * First gate checked by _IcloudReadFile and _IcloudWriteFile; it stays false until
         * _IcloudEnable, so both report error code 10 before then.
         */
        private boolean                                 isIcloudEnabled_                                = false;

        public static final void MASS_LOG(String	_logText) {
        }
    
        /**
         * Returns the existing plugin or builds one with the no-argument constructor; a plugin
         * built here has no context yet, so setContext must follow before Init.
         */
        public static GooglePlayPlugin instance() {
                if (instance == null) {
                        instance = new GooglePlayPlugin();
                }
        
                return instance;
        }
    
        
        /**
         * Registers itself as the shared instance, replacing any earlier plugin, so a plugin
         * created directly is the one instance() hands out afterwards.
         */
        public GooglePlayPlugin() {
                instance = this;
        }
    
        /**
         * Needed before IsGooglePlayAvailable or Init, which use it for the package lookup and,
         * through getGameHelper, as the helper's Activity.
         */
        public void setContext(Context context) {
                this.context = context;
        }
    
    
        /**
         * False for null or a zero-length string, true otherwise; a string of only spaces counts
         * as valid.
         */
        public static boolean isStringValid(String _text) {
            if (TextUtils.isEmpty(_text)) {
                return false;
            }
            return true;
        }
    
        /**
         * Addresses the Unity object named GooglePlayManager; any exception from the send is
         * swallowed, so a result callback never throws into plugin code.
         */
        public static void sendMessageToUnity(String _method, String _message) {
                try {
                        UnityPlayer.UnitySendMessage("GooglePlayManager", _method, _message);
                } catch (Exception e) {
                        
                }
        }

         // public methods
        public boolean IsGooglePlayAvailable() {
                // Rechecks on every call instead of returning the cached flag, so a later install
                // or update of the services is seen.
                SetGooglePlayAvailable();
                return this.bIsGooglePlayAvailable_;
        }
    
        /**
         * Starts by assuming availability and clears the flag on either of two checks: the package
         * lookup fails, or the services status is 1 or 9. Any other status code leaves the flag
         * true.
         */
        private void SetGooglePlayAvailable() {
            bIsGooglePlayAvailable_ = true;
            // A missing package throws NameNotFoundException, and the flag being false then skips
            // the status check.
            try {
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                bIsGooglePlayAvailable_ = false;
                MASS_LOG("initGooglePlay NameNotFoundException not found 1");
            }
            
            if (bIsGooglePlayAvailable_) {
                try {
                    // Any exception from the status call also counts as unavailable.
                    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    // services missing or invalid
                    switch (statusCode) {
                    case 1:
                    case 9:
                        bIsGooglePlayAvailable_ = false;
                            MASS_LOG("initGooglePlay NameNotFoundException not found 2");
                    }
                } catch(Exception e) {
                    bIsGooglePlayAvailable_ = false;
                    MASS_LOG("initGooglePlay NameNotFoundException not found 3");   
                }
            }
            
        }
    
        
        /**
         * Does nothing when the services are missing, leaving mHelper null, so Authenticate
         * reports failure, the dashboard calls return silently and score or achievement calls
         * report failure. Otherwise it builds the helper and registers this plugin as its
         * listener.
         */
        public void Init(boolean _isCloudAvailable) {
            MASS_LOG("GooglePlayPlugin Init");
            
            SetGooglePlayAvailable();
            
            if (bIsGooglePlayAvailable_) { 
                // Must be set before getGameHelper, which reads it to choose the client mask.
                bIsGooglePlaySavedGamesAvailable_ = _isCloudAvailable;
                // Fills mHelper on the first call only; a later Init reuses the existing helper,
                // so a changed _isCloudAvailable does not alter its clients.
                getGameHelper();
                   
                
                // Passing this routes sign-in results to onSignInSucceeded and onSignInFailed
                // below.
                mHelper.setup(this);
                // With connect-on-start off, the helper stays idle until a sign-in is started, so
                // Init never signs in by itself.
                mHelper.setConnectOnStart(false);
                mHelper.setShowErrorDialogs(false);
            }
        }

        /**
         * Returns the activity the helper holds now: the one startTypeAction handed in during a
         * sign-in, or the context activity after stopTypeAction.
         */
        Activity GetActivity(){
                return mHelper.mActivity;
        }
        
        protected GoogleApiClient getApiClient(){
                return mHelper.getApiClient(); 
        }   
    
        /**
         * Builds the helper once on the context cast to Activity; a context that is not an
         * Activity makes the cast throw ClassCastException.
         */
        public GameHelper getGameHelper() {
                if (mHelper == null) {
                        if (bIsGooglePlaySavedGamesAvailable_) {
                              mRequestedClients = (CLIENT_GAMES | CLIENT_SNAPSHOT);
                        } else {
                              mRequestedClients = CLIENT_GAMES;
                        }  
                        mHelper = new GameHelper((Activity) context, mRequestedClients);
                }
                return mHelper;
        }
    
        /**
         * Three outcomes: immediate failure when the services are missing or Init never built the
         * helper, immediate success when already signed in, otherwise a sign-in through the proxy
         * whose result arrives later in onSignInSucceeded or onSignInFailed.
         */
        public void Authenticate() {
                
                MASS_LOG("GooglePlayPlugin Authenticate");
                if ( (!bIsGooglePlayAvailable_) || (mHelper == null) ) {
                    MASS_LOG("GooglePlayPlugin Authenticate 1");
                    AuthenticationFailure();
                } else if (IsAuthenticated()) {
                    MASS_LOG("GooglePlayPlugin Authenticate 2");
                    AuthenticationSuccess();
                } else {
                    beginUserInitiatedSignIn();
                }
        }
    
        void AuthenticationSuccess() {
                sendMessageToUnity("AuthenticationSuccess", "");
        }
    
        void AuthenticationFailure() {
                sendMessageToUnity("AuthenticationFailure", "");
        }
    
        /**
         * userData is echoed to Unity as decimal text, e.g. 7 becomes "7", letting the caller pair
         * each result with its request.
         */
        void UpdateAchievementCompletedSuccess(int userData) {
                sendMessageToUnity("UpdateAchievementCompletedSuccess", "" + userData);
        }
        
        void UpdateAchievementCompletedFailure(int userData) {
                sendMessageToUnity("UpdateAchievementCompletedFailure", "" + userData);
        }
        
        void SubmitScoreCompletedSuccess(int userData) {
                sendMessageToUnity("SubmitScoreCompletedSuccess", "" + userData);
        }
        
        void SubmitScoreCompletedFailure(int userData) {
                sendMessageToUnity("SubmitScoreCompletedFailure", "" + userData);
        }
    
        /**
         * False before Init builds the helper, so every caller that checks it is safe to run
         * first.
         */
        public boolean IsAuthenticated() {
            return ( (mHelper != null) && (mHelper.isSignedIn()) );
        }
    
        public void OnPause() {
                MASS_LOG("GooglePlayPlugin OnPause");
    
            if (!bIsGooglePlayAvailable_) {
                return;
            }
        }
    
        /**
         * Restarts sign-in only while one is marked in progress, that is after startTypeAction and
         * before either callback clears isAuthenticating.
         */
        public void OnResume() {
                MASS_LOG("GooglePlayPlugin OnResume");
            if (!bIsGooglePlayAvailable_) {
                return;
            }
    
            if ((isAuthenticating)) {
                beginUserInitiatedSignIn();
            }
        }
        
        /**
         * Sends the proxy's finish broadcast even when no sign-in is running, then disconnects
         * only a signed-in helper.
         */
        public void OnDestroy() {
                MASS_LOG("GooglePlayPlugin OnDestroy");
            if (!bIsGooglePlayAvailable_) {
                return;
            }
            stopProxyActivity(TYPE_AUTHENTICATE);
            if (IsAuthenticated()) {
                    mHelper.disconnect();
            }
        }
    
        /**
         * Drops a connection still being made before opening the proxy; GameHelper's own sign-in
         * begins later in startTypeAction, with the proxy as its activity.
         */
        void beginUserInitiatedSignIn() {
            MASS_LOG("GooglePlayPlugin beginUserInitiatedSignIn 1");
            if (mHelper == null) {
                    return;
            }
            if (mHelper.isConnecting()) {
                    mHelper.disconnect();
            }
            MASS_LOG("GooglePlayPlugin beginUserInitiatedSignIn 2");
            startProxyActivity(TYPE_AUTHENTICATE);
        }
    
        /**
         * When not signed in this returns without any message to Unity. If launching the screen
         * throws, the helper is disconnected and a sign-in is started with REQUEST_ACHIEVEMENTS
         * pending, so onSignInSucceeded opens the screen afterwards.
         */
        public void ShowAchievementsUI() {
                 MASS_LOG("GooglePlayPlugin ShowAchievementsUI");
            if (!IsAuthenticated()) {
                    return;
            }
             MASS_LOG("GooglePlayPlugin ShowAchievementsUI 1");
            try {
                Activity activity = GetActivity();
                activity.startActivityForResult(Games.Achievements.getAchievementsIntent( getApiClient()), REQUEST_ACHIEVEMENTS); 
            } catch (Exception e) {
                      MASS_LOG("GooglePlayPlugin ShowAchievementsUI 2");
                    mHelper.disconnect();
                    // Set before the sign-in starts so both callbacks see it; onSignInFailed then
                    // clears it without telling Unity.
                    requestLaunchDashboardId_ = REQUEST_ACHIEVEMENTS;
                    beginUserInitiatedSignIn();        
            }
			
        }
    
        /**
         * Same flow as ShowAchievementsUI, with REQUEST_LEADERBOARDS as the pending request on the
         * fallback sign-in.
         */
        public void ShowLeaderboardUI() {
             MASS_LOG("GooglePlayPlugin ShowLeaderboardUI");
            if (!this.IsAuthenticated()) {
                    return;
            }
                 MASS_LOG("GooglePlayPlugin ShowLeaderboardUI 1");
            try {
                Activity activity = GetActivity();
                activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent( getApiClient() ), REQUEST_LEADERBOARDS);
            } catch (Exception e) {
                    MASS_LOG("GooglePlayPlugin ShowLeaderboardUI 2");
                mHelper.disconnect();
                requestLaunchDashboardId_ = REQUEST_LEADERBOARDS;
                beginUserInitiatedSignIn();
            }
        }
        
    
        /**
         * Only completion counts: progress of 100 or more unlocks the achievement and reports
         * success, while anything lower, e.g. 50, changes nothing on the server and reports
         * failure. Success is sent right after the unlock call is issued, without waiting on a
         * result.
         */
        public void UpdateAchievementProgress(String achievementId, float progress, int userData){
            
                if (!IsAuthenticated()) {
                        UpdateAchievementCompletedFailure(userData);
                        return;
                }
                
            try{
                    MASS_LOG("GooglePlayPlugin UpdateAchievementProgress achievementId: " + achievementId + " progress: " + progress + " userData: " + userData);
                    if (progress >= 100) {
                            Games.Achievements.unlock(getApiClient(), achievementId); 
                            UpdateAchievementCompletedSuccess(userData);
                            return;
                    }
                    UpdateAchievementCompletedFailure(userData);
                    
            } catch(Exception e)     {
                    UpdateAchievementCompletedFailure(userData);
                    MASS_LOG("GooglePlayPlugin UpdateAchievementProgress fail");
            }
        }
    
        /**
         * Success is sent once submitScore is called without throwing; no server result is
         * awaited.
         */
        public void SubmitScore(String leaderBoardId, long score, int userData) {
                
                if (!this.IsAuthenticated()) {
                        SubmitScoreCompletedFailure(userData);
                        return;
                }
            
            try{
                    MASS_LOG("GooglePlayPlugin SubmitScore leaderboardId: " + leaderBoardId + " score: " + score + " userData: " + userData);
                Games.Leaderboards.submitScore(getApiClient(), leaderBoardId, score);
                    SubmitScoreCompletedSuccess(userData);
            } catch(Exception e) {
                    MASS_LOG("GooglePlayPlugin SubmitScore fail");
                    SubmitScoreCompletedFailure(userData);
            }
        }   

        /**
         * Forwards every result to the helper whatever the type or request code, and returns false
         * in every case.
         */
        public boolean handleActivityResult(String type, final int requestCode, final int responseCode, final Intent intent) {
            if ( (mHelper != null)) {
                MASS_LOG("GooglePlayPlugin handleActivityResult");
                mHelper.onActivityResult(requestCode, responseCode, intent);
            }
             return false;
        }


        //Proxy activity

        private void startProxyActivity(String type) {
            final Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
            intent.putExtra("type", type);
            UnityPlayer.currentActivity.startActivity(intent);
        }

        private void stopProxyActivity(String type) {
            // The action is ACTION_FINISH followed by the type, so each type has its own finish
            // broadcast, e.g. ACTION_FINISH + "Authenticate" for sign-in.
            UnityPlayer.currentActivity.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH + type));
        }

        //Proxy activity start callback
        public void startTypeAction(String type, Activity context) {
            // Only the sign-in type acts: it marks a sign-in in progress, clears the dashboard
            // flags and points the helper at the given activity before starting GameHelper's
            // sign-in, so any sign-in screen is launched from that activity.
            if (type.equals(TYPE_AUTHENTICATE)) {
                    isAuthenticating = true;
                    startAchievements = false;
                    startLeaderboard = false;  
                mHelper.mActivity = context;
                mHelper.beginUserInitiatedSignIn();
            } 
        }

        //Proxy activity stop callback
        public void stopTypeAction(String type) {
            if (type.equals(TYPE_AUTHENTICATE)) {
                // Puts the plugin's context back as the helper's activity, so later dashboard
                // launches through GetActivity go from it again.
                mHelper.mActivity = (Activity)context;
            }
        }


        ///////////////////////////////////////////////////////////////////
        // GameHelperListener
        ///////////////////////////////////////////////////////////////////
        
        @Override
        public void onSignInFailed() {
            
            // All progress flags are cleared first so OnResume does not start the sign-in again.
            isAuthenticating = false;
             startAchievements = false;
             startLeaderboard = false;                  
            //If we fail signing - we shonuld just destroy proxy activity
           
            stopProxyActivity(TYPE_AUTHENTICATE);
               
                MASS_LOG("GooglePlayPlugin onSignInFailed");
                // With a dashboard pending, the failure is swallowed: the request is cleared and
                // Unity hears nothing. Otherwise AuthenticationFailure goes out.
                if (requestLaunchDashboardId_ == REQUEST_NONE) {
                        AuthenticationFailure();
                } else {
                        requestLaunchDashboardId_ = REQUEST_NONE;
                }
        }
    
        @Override
        public void onSignInSucceeded() {
            isAuthenticating = false;
            //If we success signing - we shonuld just destroy proxy activity
            MASS_LOG("GooglePlayPlugin onSignInSucceeded requestLaunchDashboardId_: " + requestLaunchDashboardId_);
            // Closes the proxy first, then either opens the pending dashboard or, with none
            // pending, reports AuthenticationSuccess; a sign-in made for a dashboard sends no
            // success message.
            stopProxyActivity(TYPE_AUTHENTICATE);
            if (requestLaunchDashboardId_ == REQUEST_ACHIEVEMENTS) {                   
                  startAchievements = true;
                // Reset before launching, so a second success callback reports success instead of
                // reopening the screen.
                requestLaunchDashboardId_ = REQUEST_NONE;
                Activity activity = GetActivity();
                activity.startActivityForResult(Games.Achievements.getAchievementsIntent( getApiClient()), REQUEST_ACHIEVEMENTS);        
            } else if (requestLaunchDashboardId_ == REQUEST_LEADERBOARDS) {   
                  startLeaderboard = true;
                requestLaunchDashboardId_ = REQUEST_NONE;
                Activity activity = GetActivity();
                activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent( getApiClient() ), REQUEST_LEADERBOARDS);    
            } else {
                  requestLaunchDashboardId_ = REQUEST_NONE;
                    AuthenticationSuccess();
        }
        }
    
    
        
        /**
         * Same check as IsGooglePlayAvailable, rerun on each call.
         */
        public boolean _IcloudIsSupported() {
            return IsGooglePlayAvailable();
        }
    
        public boolean _IcloudIsLoggedIn() {
            return IsAuthenticated();
        }
    
        public void _IcloudInitialize( String _id) {
    
        }
    
        /**
         * Only this flag is needed to allow reads and writes; the other gates are checked per
         * call.
         */
        public void _IcloudEnable() {
            isIcloudEnabled_ = true;
        }
    
        public void _IcloudDisable() {
            isIcloudEnabled_ = false;
        }
    
        /**
         * Checks gates in a fixed order, each with its own code sent through onReadFileFailure:
         * not enabled 10, services missing 11, not signed in 12, null or empty name 20. Past them,
         * a background task opens the snapshot named fileName, creating it when absent, and
         * onPostExecute reports to Unity on the main thread.
         */
        public void _IcloudReadFile( final String fileName) {
    
            if (!isIcloudEnabled_) {
                MASS_LOG("iCloudManager IcloudReadFile isIcloudEnabled_ false");
                SendToUnityReadFileWithErrorCode(fileName, 10);
                return;
            }
    
            if (!_IcloudIsSupported()) {
                MASS_LOG("iCloudManager IcloudReadFile IcloudIsSupported false");
                SendToUnityReadFileWithErrorCode(fileName, 11);
                return;
            }
    
            if (!_IcloudIsLoggedIn()) {
                MASS_LOG("iCloudManager IcloudReadFile _IcloudIsLoggedIn false");
                SendToUnityReadFileWithErrorCode(fileName, 12);
                return;       
            }
    
            if (!isStringValid(fileName)) {
                MASS_LOG("iCloudManager IcloudReadFile fileName empty");
                SendToUnityReadFileWithErrorCode(fileName, 20);
                return;
            }
    
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                // this read's data, kept apart from any other read in progress
                private byte[] mLoadGameData;

                @Override
                protected Integer doInBackground(Void... params) {
    
                    // await() blocks this background thread until the open call finishes.
                    Snapshots.OpenSnapshotResult open = Games.Snapshots.open(getApiClient(), fileName, true).await();
                    int status = open.getStatus().getStatusCode();
    
                    // 0 and 4002 are treated as success, 4004 is a snapshot conflict
                    if(status == 0 || status == 4002) {
    
                        Snapshot snapshot = open.getSnapshot();
    
                        try {
                            // A failed read leaves the data null.
                            mLoadGameData = snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            MASS_LOG("Error while reading Snapshot." + e.toString());
                        }
                        Games.Snapshots.discardAndClose(getApiClient(), snapshot);
    
                    } 
                    else if (status == 4004) {
                        MASS_LOG("Snapshot conflic resolving...");
    
                        Snapshot snapshot = open.getSnapshot();
                        Snapshot conflictSnapshot = open.getConflictingSnapshot();
                        Snapshot resolvedSnapshot = snapshot;
    
                        // Keeps the newer of the two by last-modified time; a tie keeps the opened
                        // snapshot because of >=. Example: 1000 against 900 keeps the opened one,
                        // 900 against 1000 takes the conflicting one.
                        if (snapshot.getMetadata().getLastModifiedTimestamp() >=
                            conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                            resolvedSnapshot = snapshot;
                        } else {
                            resolvedSnapshot = conflictSnapshot;
                        }
    
                        // Resolving returns a reopened snapshot, whose contents are read in place
                        // of the original.
                        Snapshots.OpenSnapshotResult resolveResponse = Games.Snapshots.resolveConflict( getApiClient(),
                                                                                                        open.getConflictId(),
                                                                                                        resolvedSnapshot).await();
    
                        status = resolveResponse.getStatus().getStatusCode();
    
                        if(status == 0 || status == 4002) {
                            MASS_LOG("Snapshot conflic resolving OK");
                            Snapshot reopenedSnapshot = resolveResponse.getSnapshot();
    
                            try {
                                mLoadGameData = reopenedSnapshot.getSnapshotContents().readFully();
                            } catch (IOException e) {
                                MASS_LOG("Error while reading Snapshot." + e.toString());
                            }           
                            Games.Snapshots.discardAndClose(getApiClient(), reopenedSnapshot);
                        }
                        else{
                            MASS_LOG("Snapshot conflic resolving failure");
                            // On failure both snapshots are closed without saving and no data is
                            // read, so Unity gets error 40.
                            Games.Snapshots.discardAndClose(getApiClient(), snapshot);
                            Games.Snapshots.discardAndClose(getApiClient(), conflictSnapshot);
                        }
                    }
                    else{
                        // Any other status also leaves the data null and ends in error 40.
                        MASS_LOG("Error while loading: " + open.getStatus().getStatusCode());
                    }
                     
                    // Returns the first open's status, not the resolve status, and onPostExecute
                    // ignores it; the outcome depends only on whether bytes were read.
                    return open.getStatus().getStatusCode();
                }
    
                @Override  
                protected void onPostExecute(Integer result) { 
    
                     // Bytes are decoded as UTF-8; an exception there sends error 30, and no data
                     // at all sends error 40.
                     if (mLoadGameData != null) {
                         try {
                            String gameData = new String(mLoadGameData, "UTF-8");
                            SendToUnityReadFile(fileName, gameData);
                            MASS_LOG("iCloudManager IcloudReadFile 1");   
                        } catch (Exception ex) {
                            SendToUnityReadFileWithErrorCode(fileName, 30);
                            MASS_LOG("iCloudManager IcloudReadFile 2: " + ex.toString());   
                        }
                     }
                     else{
                            SendToUnityReadFileWithErrorCode(fileName, 40);
                            MASS_LOG("iCloudManager IcloudReadFile 3");   
                     }
                }
            };
            
            task.execute();  
        }
    
        /**
         * Same gates and codes as _IcloudReadFile, reported through onWriteFileFailure, plus 21
         * when fileText is null or empty, so an empty save is refused before any snapshot is
         * opened.
         */
        public void _IcloudWriteFile( final String fileName, final String fileText) 
        {
            if (!isIcloudEnabled_) {
                MASS_LOG("iCloudManager IcloudWriteFile isIcloudEnabled_ false");
                SendToUnityWriteFileWithErrorCode(fileName, 10);
                return;
            }
    
            if (!_IcloudIsSupported()) {
                MASS_LOG("iCloudManager IcloudWriteFile IcloudIsSupported false");
                SendToUnityWriteFileWithErrorCode(fileName, 11);
                return;
            }
    
            if (!_IcloudIsLoggedIn()) {
                MASS_LOG("iCloudManager IcloudWriteFile _IcloudIsLoggedIn false");
                SendToUnityWriteFileWithErrorCode(fileName, 12);
                return;       
            }
    
            if (!isStringValid(fileName)) {
                MASS_LOG("iCloudManager IcloudWriteFile fileName empty");
                SendToUnityWriteFileWithErrorCode(fileName, 20);
                return;
            }
    
            if (!isStringValid(fileText)) {
                MASS_LOG("iCloudManager IcloudWriteFile fileText empty");
                SendToUnityWriteFileWithErrorCode(fileName, 21);
                return;
            }
    
             AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                // this write's data, kept apart from any other write in progress
                private byte[] mSaveGameData;

                @Override
                protected Integer doInBackground(Void... params) {
    
                    // Stays null on an open error or a failed resolve, which skips the write below
                    // and leaves mSaveGameData null, so Unity gets error 40.
                    Snapshot snapshot = null;
                    Snapshots.OpenSnapshotResult open = Games.Snapshots.open(getApiClient(), fileName, true).await();
                    int status = open.getStatus().getStatusCode();
                    
                    // 0 and 4002 are treated as success, 4004 is a snapshot conflict
                    if(status == 0 || status == 4002) {
                       
                        snapshot = open.getSnapshot();
    
                    }
                    else if (status == 4004) {
                        MASS_LOG("Snapshot conflic resolving...");    
                        snapshot = open.getSnapshot();
                        Snapshot conflictSnapshot = open.getConflictingSnapshot();
                        Snapshot resolvedSnapshot = snapshot;
                        
                        // Same newest-wins rule as the read; the chosen snapshot is then
                        // overwritten with fileText anyway.
                        if (snapshot.getMetadata().getLastModifiedTimestamp() >= conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                            resolvedSnapshot = snapshot;
                        } else {
                            resolvedSnapshot = conflictSnapshot;
                        }
                        
                        Snapshots.OpenSnapshotResult resolveResponse = Games.Snapshots.resolveConflict(  getApiClient(),
                                                                                                          open.getConflictId(),
                                                                                                          resolvedSnapshot).await();
                        status = resolveResponse.getStatus().getStatusCode();        
                        if(status == 0 || status == 4002) {
                                MASS_LOG("Snapshot conflic resolving OK");
                                snapshot = resolveResponse.getSnapshot();
                        }
                        else{
                          MASS_LOG("Snapshot conflic resolving failure");
                          Games.Snapshots.discardAndClose(getApiClient(), snapshot);
                          Games.Snapshots.discardAndClose(getApiClient(), conflictSnapshot);
                          snapshot = null;
                        }
                    }
                    else{
                        MASS_LOG("Error while loading: " + open.getStatus().getStatusCode());
                    }
                    
                    if(snapshot !=null)
                    {
                        try {
                            // The text is encoded as UTF-8 and replaces the whole snapshot
                            // content; the metadata change is empty, so only the contents change.
                            mSaveGameData = fileText.getBytes("UTF-8");
                            snapshot.getSnapshotContents().writeBytes(mSaveGameData);   
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();                    
                            // commitAndClose is not awaited, so success below means the commit was
                            // issued without an exception, not that the server stored it.
                            Games.Snapshots.commitAndClose(getApiClient(), snapshot, metadataChange);
                        } catch (Exception ex) {
                            // Clearing the bytes is how a failed write reaches onPostExecute as
                            // error 40.
                            mSaveGameData = null;
                            MASS_LOG("iCloudManager IcloudWriteFile exception1: " + ex.toString());
                        }                        
                    }
                   
                    return open.getStatus().getStatusCode() ;
                }
    
    
                @Override  
                protected void onPostExecute(Integer result) { 
                    
                    if (mSaveGameData != null) {
                        SendToUnityWriteFile(fileName);
                        MASS_LOG("iCloudManager IcloudWriteFile 1");   
                    }
                    else{
                       SendToUnityWriteFileWithErrorCode(fileName, 40);
                       MASS_LOG("iCloudManager IcloudWriteFile 2");   
                    }
                }

            };   
            task.execute();
    
        }
    
        
        /**
         * Same as sendMessageToUnity but addressed to the Unity object IcloudManager, which
         * receives every snapshot result.
         */
        public static void sendMessageToUnityIcloud(String _method, String _message) {
                try {
                        UnityPlayer.UnitySendMessage("IcloudManager", _method, _message);
                } catch (Exception e) {
                        
                }
        }
    
       
        /**
         * Example: name "save1" and text "hi" give a JSON object with "name":"save1" and
         * "text":"hi", keys in HashMap order.
         */
        void SendToUnityReadFile(String textName, String textContent) {
    
            Map<String, String> resultParams = new HashMap<String, String>();
            resultParams.put("name", textName);
            resultParams.put("text", textContent);
    
            String message = Json.mapToJsonString(resultParams);
    
            sendMessageToUnityIcloud("onReadFileSuccess", message);
        }
    
        /**
         * The code is sent as a string, e.g. "errorCode":"12"; a null name arrives as the text
         * null, as in the error 20 case.
         */
        void SendToUnityReadFileWithErrorCode(String textName, int errorCode) {
    
            Map<String, String> resultParams = new HashMap<String, String>();
            resultParams.put("name", textName);
            resultParams.put("errorCode", "" + errorCode);
    
            String message = Json.mapToJsonString(resultParams);
    
            sendMessageToUnityIcloud("onReadFileFailure", message);
        }
        
       
        void SendToUnityWriteFile(String textName) {
    
            Map<String, String> resultParams = new HashMap<String, String>();
            resultParams.put("name", textName);
    
            String message = Json.mapToJsonString(resultParams);
    
            sendMessageToUnityIcloud("onWriteFileSuccess", message);
        }
    
        void SendToUnityWriteFileWithErrorCode(String textName, int errorCode) {
    
            Map<String, String> resultParams = new HashMap<String, String>();
            resultParams.put("name", textName);
            resultParams.put("errorCode", "" + errorCode);
    
            String message = Json.mapToJsonString(resultParams);
    
            sendMessageToUnityIcloud("onWriteFileFailure", message);
        }
    
    
        /**
         * Builds a flat JSON object from string pairs; values go through JSONObject.quote, which
         * escapes quotes, backslashes and control characters, but keys are written as they are, so
         * they must not contain quotes. A null map gives {}.
         */
        private static class Json {
    
            public static String mapToJsonString(Map<String, String> resultParams)
            {
                if (resultParams != null) {
    
                    StringBuilder builder = new StringBuilder();
                    builder.append("{");
                    // isFirst puts a comma before every entry except the first; an empty map gives
                    // {}.
                    boolean isFirst = true;
                    Set<Map.Entry<String, String>> entries = resultParams.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        if (!isFirst) {
                            builder.append(",");
                        }
    
                        // Concatenating with "" turns a null value into the text null before
                        // quoting, so it arrives as the string "null", not JSON null.
                        builder.append("\"").append(entry.getKey()).append("\":").append(JSONObject.quote("" + entry.getValue()));
                        isFirst = false;
                    }
                    builder.append("}");
    
                    return builder.toString();
                }
    
                return "{}";
            }
        }
    
}
