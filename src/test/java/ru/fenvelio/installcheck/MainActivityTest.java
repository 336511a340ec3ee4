/*
 * Drives MainActivity through Robolectric as a user would: launching it from the manifest, tapping
 * buttons by id or visible text, answering document pickers and delivering installer broadcasts.
 * Each test then reads the outcome from what the screen shows, what it starts, and the state and
 * events stored through Report. Work handed to Installer.WORK runs on another thread, so settle
 * waits for it and drains the main looper before asserting. Counts such as the single opening
 * event depend on Robolectric giving each test a fresh application with empty preferences.
 */
package ru.fenvelio.installcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private String state() { return Report.prefs(context).getString("state", "READY"); }

  /** The latest event of this type in the stored report, or null. */
  private JSONObject event(String type) throws Exception {
    // Scanning from the end returns the newest match, since new events are appended last.
    JSONArray events = Report.data(context).getJSONArray("events");
    for (int i = events.length() - 1; i >= 0; i--) {
      if (type.equals(events.getJSONObject(i).getString("type"))) return events.getJSONObject(i);
    }
    return null;
  }

  /** Waits for Installer's worker, then runs what it posted to the main thread. */
  private static void settle() throws Exception {
    // get() returns once the no-op task has run; on an executor that runs tasks in submission
    // order, earlier work is done too, and the main looper is then drained for what it posted.
    Installer.WORK.submit(() -> {}).get();
    ShadowLooper.idleMainLooper();
  }

  private void allowInstalls(boolean allowed) {
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** Picks this file in the ACTION_OPEN_DOCUMENT screen that PICK_BUTTON opens. */
  private void pick(MainActivity activity, File file) throws Exception {
    activity.findViewById(MainActivity.PICK_BUTTON).performClick();
    // Reading the started-for-result intent removes it, so each pick must be answered before the
    // next is read.
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    settle();
  }

  /** Starts the screen as Android's launcher does: through the manifest's MAIN/LAUNCHER entry. */
  private MainActivity launch() {
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // setup() takes the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  /** The first visible view that holds this text, or null. */
  private static View find(MainActivity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // Matching is case-insensitive containment, and views that are not VISIBLE are skipped, so a
    // hidden view yields null.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }

  @Test
  public void opensScreen() throws Exception {
    allowInstalls(false);
    MainActivity activity = launch();
    ApplicationInfo app = activity.getApplicationInfo();
    assertEquals("AppTheme", context.getResources().getResourceEntryName(app.theme));
    assertNotNull(context.getDrawable(app.icon));
    assertNotNull(activity.getActionBar());
    assertNotNull(find(activity, Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE));
    assertNotNull(find(activity, "Сначала разрешите установку"));
    assertNotNull(find(activity, "Готово к проверке"));
    JSONArray events = Report.data(context).getJSONArray("events");
    assertEquals(1, events.length());
    assertEquals("diagnostic-opened", events.getJSONObject(0).getString("type"));
    // Launching again must not log a second diagnostic-opened event.
    launch();
    assertEquals(1, Report.data(context).getJSONArray("events").length());
  }

  @Test
  public void asksForInstallPermission() throws Exception {
    allowInstalls(false);
    MainActivity activity = launch();
    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    activity.findViewById(MainActivity.PERMISSION_BUTTON).performClick();
    // filterEquals compares action, data, type, component and categories but not extras;
    // getNextStartedActivity also removes what it returns, so the later assertNull sees only what
    // the next two clicks started.
    assertTrue(settings.filterEquals(shadowOf(activity).getNextStartedActivity()));
    activity.findViewById(MainActivity.INSTALL_BUTTON).performClick();
    activity.findViewById(MainActivity.PICK_BUTTON).performClick();
    // With installs forbidden, neither install nor pick starts anything; the need is logged and a
    // dialog offers the settings screen instead.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNotNull(event("installation-permission-needed"));
    assertNull(event("attempt-started"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(settings.filterEquals(shadowOf(activity).getNextStartedActivity()));
    allowInstalls(true);
    // The check runs on a fresh launch after the permission is granted, not on the old activity.
    assertEquals(View.GONE, launch().findViewById(MainActivity.PERMISSION_BUTTON).getVisibility());
  }

  @Test
  public void checksBundledFile() throws Exception {
    allowInstalls(true);
    MainActivity activity = launch();
    CountDownLatch hold = new CountDownLatch(1);
    // The latch task is queued ahead of the click, so until countDown the attempt is seen in its
    // PREPARING state rather than its outcome.
    Installer.WORK.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
    activity.findViewById(MainActivity.INSTALL_BUTTON).performClick();
    assertEquals("bundled-1.2.7", event("attempt-started").getJSONObject("details").getString("source"));
    assertEquals("PREPARING", state());
    hold.countDown();
    settle();
    assertEquals("FAILED", state());
    assertNotNull(find(activity, "Android не смог прочитать APK"));
    JSONObject facts = event("apk-invalid").getJSONObject("details");
    File candidate = new File(context.getCacheDir(), "candidate.apk");
    // available() on a freshly opened asset gives its full length, so bytes must equal the bundled
    // file's size; the sha256 is compared with the copy left at cacheDir/candidate.apk.
    assertEquals(context.getAssets().open("fenvelio-1.2.7.apk").available(), facts.getLong("bytes"));
    assertEquals(Installer.hash(candidate), facts.getString("sha256"));
    assertTrue(facts.getBoolean("bundled"));
    assertEquals(false, facts.getBoolean("matchesPublished127"));
  }

  @Test
  public void checksPickedFile() throws Exception {
    allowInstalls(true);
    MainActivity activity = launch();
    File file = File.createTempFile("picked", ".apk");
    Files.write(file.toPath(), "no apk".getBytes());
    pick(activity, file);
    assertEquals("user-selected-file", event("attempt-started").getJSONObject("details").getString("source"));
    assertEquals("FAILED", state());
    // "no apk" is six ASCII bytes, which is the size logged.
    assertEquals(6, event("apk-invalid").getJSONObject("details").getLong("bytes"));
    // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over the limit, so the second pick fails
    // with the size message.
    try (RandomAccessFile big = new RandomAccessFile(file, "rw")) { big.setLength(20L * 1024 * 1024 + 1); }
    pick(activity, file);
    assertEquals("FAILED", state());
    assertEquals("APK больше 20 МБ: это не ожидаемый файл FenveLio.", Report.prefs(context).getString("message", ""));
  }

  @Test
  public void continuesStoredConfirmationOnce() throws Exception {
    // Created and started but not resumed, so a stored confirmation has to wait.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
    MainActivity activity = controller.get();
    int id = InstallResultReceiverTest.session(context);
    Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    InstallResultReceiverTest.send(context, Installer.RESULT_ACTION, String.valueOf(id), PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    // The broadcast already changed the screen to offer continuing, yet nothing may start until
    // the activity is resumed.
    assertNotNull(find(activity, "Продолжить установку"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    controller.resume();
    // Resuming launches the stored confirmation once; the second read is null, the pendingIntent
    // key is removed and the state becomes WAITING_SYSTEM.
    assertTrue(confirmation.filterEquals(shadowOf(activity).getNextStartedActivity()));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(false, Report.prefs(context).contains("pendingIntent"));
    assertEquals("WAITING_SYSTEM", state());
  }

  @Test
  public void cancelsRecordedSession() throws Exception {
    int id = InstallResultReceiverTest.session(context);
    MainActivity activity = launch();
    View cancel = find(activity, "Отменить проверку");
    cancel.performClick();
    // A null session info shows the installer session itself was abandoned, not only the stored
    // state.
    assertNull(context.getPackageManager().getPackageInstaller().getSessionInfo(id));
    assertEquals("CANCELED", state());
    assertEquals(View.GONE, cancel.getVisibility());
  }

  @Test
  public void reconcilesOnReturn() throws Exception {
    // A PREPARING state found at start, with no work running, is turned into INTERRUPTED.
    Report.state(context, "PREPARING", "");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("INTERRUPTED", state());
    // No installer session was created for 4242 in this test, so on resume the activity cannot
    // find it, marks the result UNKNOWN and resets the id to -1.
    Report.prefs(context).edit().putInt("sessionId", 4242).commit();
    controller.pause().resume();
    assertEquals("UNKNOWN", state());
    assertEquals(-1, Report.prefs(context).getInt("sessionId", 0));
  }

  @Test
  public void previewShowsCurrentReport() throws Exception {
    MainActivity activity = launch();
    View toggle = find(activity, "Показать содержимое отчёта");
    toggle.performClick();
    assertNotNull(find(activity, "\"currentDevice\""));
    Report.state(context, "FAILED", "preview-message");
    // The change is stored outside the activity; the open preview shows it once the main looper
    // runs, without another tap.
    ShadowLooper.idleMainLooper();
    assertNotNull(find(activity, "\"currentMessage\": \"preview-message\""));
    toggle.performClick();
    assertNull(find(activity, "\"currentDevice\""));
  }

  @Test
  public void savesReportAsAtTap() throws Exception {
    MainActivity activity = launch();
    String atTap = Report.text(context);
    activity.findViewById(MainActivity.SAVE_BUTTON).performClick();
    // The state changes after the tap but before the destination is chosen, and the file must
    // still hold the text as it was at the tap.
    Report.state(context, "FAILED", "after the tap");
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.intent.getAction());
    assertEquals("text/plain", chooser.intent.getType());
    File file = File.createTempFile("report", ".txt");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals(atTap, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertEquals("Отчёт сохранён", ShadowToast.getTextOfLatestToast());
    // A path under a regular file cannot be created, so this save fails: a ui-error event is
    // logged and an alert dialog stays open.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file, "no-dir/report.txt"))));
    assertEquals("Не удалось сохранить отчёт", event("ui-error").getJSONObject("details").getString("action"));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void sharesReportThroughProvider() throws Exception {
    MainActivity activity = launch();
    activity.findViewById(MainActivity.SHARE_BUTTON).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(ReportProvider.URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The URI is in both EXTRA_STREAM and the ClipData, because the read grant flag applies to
    // URIs in an intent's data and ClipData.
    assertEquals(ReportProvider.URI, send.getClipData().getItemAt(0).getUri());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    String shared = Report.text(context);
    ContentResolver resolver = context.getContentResolver();
    assertEquals("text/plain", resolver.getType(ReportProvider.URI));
    try (Cursor row = resolver.query(ReportProvider.URI, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("FenveLio-install-report.txt", row.getString(row.getColumnIndex("_display_name")));
      // _size is the UTF-8 byte count, which differs from the character count whenever the report
      // holds non-ASCII text.
      assertEquals(shared.getBytes("UTF-8").length, row.getLong(row.getColumnIndex("_size")));
    }
    try (InputStream input = resolver.openInputStream(ReportProvider.URI)) {
      assertEquals(shared, new String(input.readAllBytes(), "UTF-8"));
    }
  }
}
