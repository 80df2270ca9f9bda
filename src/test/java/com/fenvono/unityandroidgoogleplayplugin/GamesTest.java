/*
 * Checks the games calls once signed in, and what they do without sign-in. Each call passes a
 * callback number that comes back in its success or failure message to GooglePlayManager.
 * Achievements and scores are read back from the in-memory Games class, and the screens are seen
 * as activities started for result.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class GamesTest extends PluginTestCase {

    @Test
    public void unlockAnAchievement() {
        signIn();
        plugin.UpdateAchievementProgress("first_win", 100, 7);

        // endsWith skips the AuthenticationSuccess line that signIn leaves first; progress 100
        // unlocks, and 7 is echoed back.
        assertTrue(sentToUnity().endsWith("GooglePlayManager UpdateAchievementCompletedSuccess 7\n"));
        assertTrue(Games.Achievements.unlocked.contains("first_win"));
    }

    @Test
    public void submitAScore() {
        signIn();
        plugin.SubmitScore("high_scores", 4200, 8);

        assertTrue(sentToUnity().endsWith("GooglePlayManager SubmitScoreCompletedSuccess 8\n"));
        assertEquals(Long.valueOf(4200), Games.Leaderboards.scores.get("high_scores"));
    }

    @Test
    public void showTheAchievementsScreen() {
        signIn();
        plugin.ShowAchievementsUI();

        ShadowActivity.IntentForResult screen = shadowOf(unity).getNextStartedActivityForResult();
        // Started from Unity's activity, not a proxy, with request code 11111; the leaderboards
        // screen uses 22222.
        assertEquals(11111, screen.requestCode);
        assertEquals(Games.Achievements.getAchievementsIntent(plugin.getApiClient()).getAction(), screen.intent.getAction());
    }

    @Test
    public void showTheLeaderboardsScreen() {
        signIn();
        plugin.ShowLeaderboardUI();

        ShadowActivity.IntentForResult screen = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(22222, screen.requestCode);
        assertEquals(Games.Leaderboards.getAllLeaderboardsIntent(plugin.getApiClient()).getAction(), screen.intent.getAction());
    }

    @Test
    public void failuresWhenNotSignedInOrIncomplete() {
        // Not signed in: the two updates fail with their numbers, and neither screen starts an
        // activity or sends a message.
        plugin.UpdateAchievementProgress("not_signed_in", 100, 1);
        plugin.SubmitScore("high_scores", 1, 2);
        plugin.ShowAchievementsUI();
        plugin.ShowLeaderboardUI();
        assertNull(shadowOf(unity).getNextStartedActivityForResult());

        signIn();
        // 99.9 is below 100, so this reports failure and unlocks nothing.
        plugin.UpdateAchievementProgress("half_way", 99.9f, 3);

        assertEquals("GooglePlayManager UpdateAchievementCompletedFailure 1\n"
                + "GooglePlayManager SubmitScoreCompletedFailure 2\n"
                + "GooglePlayManager AuthenticationSuccess \n"
                + "GooglePlayManager UpdateAchievementCompletedFailure 3\n", sentToUnity());
        assertFalse(Games.Achievements.unlocked.contains("not_signed_in"));
        assertFalse(Games.Achievements.unlocked.contains("half_way"));
    }

    @Test
    public void screenThatFailsToStartOpensAfterSigningInAgain() {
        signIn();
        // The games screens can't be started yet, so starting one throws.
        shadowOf(unity.getApplication()).checkActivities(true);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(new ComponentName(unity, UnityProxyActivity.class));
        plugin.ShowLeaderboardUI();
        shadowOf(unity.getApplication()).checkActivities(false);

        ActivityController<UnityProxyActivity> proxy = launchProxy();

        // The proxy signs in again and then starts the leaderboards screen itself, with the same
        // request code; this second sign-in sends no second message.
        assertEquals(22222, shadowOf(proxy.get()).getNextStartedActivityForResult().requestCode);
        assertEquals("GooglePlayManager AuthenticationSuccess \n", sentToUnity());
        assertTrue(plugin.IsAuthenticated());
    }
}
