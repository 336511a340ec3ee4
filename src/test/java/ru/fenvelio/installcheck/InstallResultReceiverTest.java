/*
 * Drives InstallResultReceiver with hand-built status broadcasts and checks what it stores through
 * Report: the state, sessionId, message and pendingIntent preferences and the event list. The
 * static session helper records a real installer session id as an install would, and send delivers
 * a result for a given session segment and then drains the main looper, so the receiver has run
 * before any assertion. MainActivityTest reuses both helpers.
 */
package ru.fenvelio.installcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallResultReceiverTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A session made with the host's PackageInstaller and recorded as Installer.start records it. */
  static int session(Context context) throws Exception {
    int id = context.getPackageManager().getPackageInstaller()
        .createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    // commit writes synchronously, so the ids are stored before any broadcast; both keys get the
    // same id, so a result for any other id is untracked here.
    Report.prefs(context).edit().putInt("sessionId", id).putInt("trackedSessionId", id).commit();
    return id;
  }

  /** The broadcast Android's installer sends to the PendingIntent that Installer.start commits. */
  static void send(Context context, String action, String session, int status, Intent confirmation) {
    Intent result = new Intent(context, InstallResultReceiver.class).setAction(action)
        .setData(Uri.parse("fenvelio-installcheck://session/" + session))
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
    context.sendBroadcast(result);
    // Delivery is posted to the main looper; idling it runs onReceive before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  private String state() { return Report.prefs(context).getString("state", "READY"); }

  private JSONArray events() { return Report.data(context).optJSONArray("events"); }

  @Test
  public void finalResultsEndTheSession() throws Exception {
    // Parallel arrays: success, user abort and conflict must map to SUCCESS, CANCELED and FAILED,
    // with a fresh tracked session for each round.
    int[] statuses = {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_CONFLICT};
    String[] states = {"SUCCESS", "CANCELED", "FAILED"};
    for (int i = 0; i < statuses.length; i++) {
      int id = session(context);
      send(context, Installer.RESULT_ACTION, String.valueOf(id), statuses[i], null);
      assertEquals(states[i], state());
      // -1 marks the session as ended; the default 0 keeps a missing key from passing.
      assertEquals(-1, Report.prefs(context).getInt("sessionId", 0));
    }
    // Only the last round's message remains, so this checks that a failure message names its
    // status, FAILURE_CONFLICT here.
    assertTrue(Report.prefs(context).getString("message", "").contains("FAILURE_CONFLICT"));
  }

  @Test
  public void pendingUserActionStoresTheConfirmation() throws Exception {
    int id = session(context);
    Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    send(context, Installer.RESULT_ACTION, String.valueOf(id), PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    assertEquals("NEED_CONFIRMATION", state());
    // The confirmation is stored as an intent: URI string, and the session id stays so the user's
    // answer can still finish it.
    assertEquals(confirmation.toUri(Intent.URI_INTENT_SCHEME), Report.prefs(context).getString("pendingIntent", null));
    assertEquals(id, Report.prefs(context).getInt("sessionId", -1));
  }

  @Test
  public void untrackedResultIsOnlyLogged() throws Exception {
    int id = session(context);
    Report.state(context, "WAITING_SYSTEM", "");
    send(context, Installer.RESULT_ACTION, String.valueOf(id + 1), PackageInstaller.STATUS_SUCCESS, null);
    // A result for another session is still logged with that session's id, but state and the
    // tracked id stay as they were.
    JSONObject logged = events().getJSONObject(events().length() - 1);
    assertEquals("installer-result", logged.getString("type"));
    assertEquals(id + 1, logged.getJSONObject("details").getInt("sessionId"));
    assertEquals("WAITING_SYSTEM", state());
    assertEquals(id, Report.prefs(context).getInt("sessionId", -1));
  }

  @Test
  public void otherActionOrNoNumberIsDropped() throws Exception {
    int id = session(context);
    send(context, "other", String.valueOf(id), PackageInstaller.STATUS_SUCCESS, null);
    send(context, Installer.RESULT_ACTION, "x", PackageInstaller.STATUS_SUCCESS, null);
    // optJSONArray gives null when no events array exists, so neither dropped broadcast logged
    // anything.
    assertEquals(null, events());
    assertEquals(id, Report.prefs(context).getInt("sessionId", -1));
  }
}
