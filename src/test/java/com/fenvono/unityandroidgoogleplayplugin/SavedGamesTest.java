/*
 * Tests the saved-games calls. _IcloudEnable turns them on after sign-in, writes and reads run as
 * AsyncTasks held on a paused executor, and each answer goes to IcloudManager as a method name and
 * a JSON body. Tests release the held work with finishBackgroundWork and compare the answers,
 * which icloudAnswers filters from Unity's other messages.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SavedGamesTest extends PluginTestCase {

    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void holdBackgroundWork() {
        // Set before any task is queued, so no background work runs until finishBackgroundWork.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the background work on its thread, then its answers on the main thread. */
    private void finishBackgroundWork() {
        // Background work runs first, because its answers are posted to the main thread and are
        // only sent once the main thread runs.
        background.runAll();
        runMainThread();
    }

    /** Each answer sent to IcloudManager: the method, then the error code or the text read. */
    private List<String> icloudAnswers() throws JSONException {
        List<String> answers = new ArrayList<>();
        for (String line : sentToUnity().split("\n")) {
            // A limit of 3 keeps any spaces inside the JSON together: IcloudManager
            // onWriteFileSuccess {"name":"slot1"} gives the manager, the method and the JSON.
            String[] parts = line.split(" ", 3);
            if (parts[0].equals("IcloudManager")) {
                JSONObject json = new JSONObject(parts[2]);
                // A write success has neither key, so it gives the method and a trailing space, as
                // in "onWriteFileSuccess ".
                answers.add(parts[1] + " " + json.optString("errorCode", json.optString("text")));
            }
        }
        return answers;
    }

    private void signInWithCloud() {
        signIn();
        plugin._IcloudEnable();
    }

    @Test
    public void writeAFile() {
        signInWithCloud();
        plugin._IcloudWriteFile("slot1", "level=3");
        finishBackgroundWork();

        // The first line is the sign-in message; after it comes only the write answer, which names
        // the file.
        assertEquals("IcloudManager onWriteFileSuccess {\"name\":\"slot1\"}\n", sentToUnity().split("\n", 2)[1]);
    }

    @Test
    public void readTheWrittenFile() throws JSONException {
        signInWithCloud();
        // Quotes, a backslash, non-ASCII characters and a newline must survive the JSON and UTF-8
        // round trip. The newline is escaped in the JSON, so the answer stays on one line for
        // icloudAnswers.
        String text = "level=4 · \"niveau\" \\ 进度\n✓";
        plugin._IcloudWriteFile("slot1", text);
        plugin._IcloudWriteFile("slot2", "level=5");
        finishBackgroundWork();
        // Read in quick succession: both reads run before either answer is sent.
        plugin._IcloudReadFile("slot1");
        plugin._IcloudReadFile("slot2");
        finishBackgroundWork();

        assertEquals(List.of("onWriteFileSuccess ", "onWriteFileSuccess ", "onReadFileSuccess " + text,
                "onReadFileSuccess level=5"), icloudAnswers());
    }

    @Test
    public void errorCodes() throws JSONException {
        plugin._IcloudWriteFile("slot1", "x");
        plugin._IcloudReadFile("slot1");
        plugin._IcloudEnable();
        plugin._IcloudWriteFile("slot1", "x");
        installPlayServices();
        plugin.Init(true);
        plugin._IcloudReadFile("slot1");
        addGoogleAccount();
        plugin.Authenticate();
        launchProxy();
        plugin._IcloudDisable();
        plugin._IcloudReadFile("slot1");
        plugin._IcloudEnable();
        plugin._IcloudReadFile("");
        plugin._IcloudWriteFile(null, "x");
        plugin._IcloudWriteFile("slot1", "");

        // The codes follow the state, in call order: not enabled, 10 for both calls; enabled
        // before Init, 11; after Init but not signed in, 12; disabled again, 10; empty or null
        // name, 20; empty text, 21.
        assertEquals(List.of("onWriteFileFailure 10", "onReadFileFailure 10", "onWriteFileFailure 11",
                "onReadFileFailure 12", "onReadFileFailure 10", "onReadFileFailure 20", "onWriteFileFailure 20",
                "onWriteFileFailure 21"), icloudAnswers());
    }

    @Test
    public void conflictOnReadKeepsTheNewerSave() throws JSONException {
        signInWithCloud();
        GoogleApiClient client = plugin.getApiClient();
        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().build();
        Snapshot older = Games.Snapshots.open(client, "slot2", true).await().getSnapshot();
        Snapshot newer = Games.Snapshots.open(client, "slot2", true).await().getSnapshot();
        older.getSnapshotContents().writeBytes("older".getBytes(UTF_8));
        Games.Snapshots.commitAndClose(client, older, change);
        // Opened before the commit above, so this commit leaves a conflict.
        newer.getSnapshotContents().writeBytes("newer".getBytes(UTF_8));
        Games.Snapshots.commitAndClose(client, newer, change);

        // The read meets the conflict and answers with the text of the later commit. The plugin
        // made no writes here, so this is the only answer.
        plugin._IcloudReadFile("slot2");
        finishBackgroundWork();

        assertEquals(List.of("onReadFileSuccess newer"), icloudAnswers());
    }
}
