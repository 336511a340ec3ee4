/*
 * Builds a single scrolling screen in code that helps diagnose a failed app install: it checks the
 * install-unknown-apps permission, starts an install through Installer, and lets the user save or
 * share the text from Report. The shared preferences returned by Report.prefs hold the shared
 * state, including message, sessionId, pendingIntent and report, and the screen redraws from them
 * in render whenever a key changes while the activity is started. A system confirmation stored
 * under pendingIntent is opened by launchPending only while the activity is resumed. Picker and
 * save results return through onActivityResult, keyed by the PICK and SAVE request codes.
 */
package ru.fenvelio.installcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final int PICK = 11;
  private static final int SAVE = 10;
  private static final int TEXT = Color.rgb(239,241,251);
  private static final int MUTED = Color.rgb(168,178,199);
  private static final int PURPLE = Color.rgb(154,128,255);

  /**
   * The ids are set on the matching buttons with setId so those views can be found by id; they are
   * not used for click handling here.
   */
  static final int INSTALL_BUTTON = 4097;
  static final int PICK_BUTTON = 4098;
  static final int PERMISSION_BUTTON = 4099;
  static final int SAVE_BUTTON = 4100;
  static final int SHARE_BUTTON = 4101;

  private TextView status, device, permissionText, preview;
  private Button install, choose, permission, continueInstall, cancel;
  /**
   * resumed tracks the span between onResume and onPause; launching guards launchPending against
   * re-entry while it writes preferences.
   */
  private boolean resumed, launching;
  /**
   * Holds the report text captured when Save is tapped, so the file written after the document
   * picker returns matches what the user saw.
   */
  private String saveText;

  /**
   * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; at density 2.75,
   * dp(16) gives 44.5, which becomes 44.
   */
  private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

  private GradientDrawable background(int color, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(16));
    // A stroke of 0 means no border, so fully transparent cannot be used as a border colour.
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    view.setLineSpacing(dp(3), 1f);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(12);
    parent.addView(view, params);
    return view;
  }

  private Button button(LinearLayout parent, String value, boolean primary, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(15f);
    button.setTextColor(primary ? Color.rgb(15,15,31) : TEXT);
    button.setTypeface(null, Typeface.BOLD);
    button.setBackground(background(primary ? PURPLE : Color.rgb(31,42,62), primary ? 0 : Color.rgb(51,66,91)));
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    button.setMinHeight(dp(50));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(10);
    parent.addView(button, params);
    button.setOnClickListener(listener);
    return button;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Restores the snapshot so a save result delivered after the activity is recreated still
    // writes the earlier text.
    if (state != null) saveText = state.getString("saveText");

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(24), dp(24), dp(20));
    scroll.addView(root);

    text(root, "FenveLio", 24, TEXT, true);
    text(root, "Диагностика установки", 28, TEXT, true);
    text(root, "Поможет выяснить, почему Android пишет «Приложение не установлено».", 15, MUTED, false);
    device = text(root, "", 13, MUTED, false);

    LinearLayout permissionCard = new LinearLayout(this);
    permissionCard.setOrientation(LinearLayout.VERTICAL);
    permissionCard.setPadding(dp(18), dp(18), dp(18), dp(8));
    permissionCard.setBackground(background(Color.rgb(22,31,47), Color.rgb(46,59,81)));
    LinearLayout.LayoutParams permissionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    permissionParams.bottomMargin = dp(22);
    root.addView(permissionCard, permissionParams);

    text(permissionCard, "1. Проверить установку", 19, TEXT, true);
    text(permissionCard, "Внутри — FenveLio 1.2.7 с нашего сайта. Android попросит подтвердить установку. Если она пройдёт, приложение появится на телефоне.", 14, MUTED, false);
    permissionText = text(permissionCard, "", 13, MUTED, false);
    permission = button(permissionCard, "Разрешить установку", false, v -> openPermission());
    permission.setId(PERMISSION_BUTTON);
    install = button(permissionCard, "Проверить и установить FenveLio", true, v -> start(null));
    install.setId(INSTALL_BUTTON);
    choose = button(permissionCard, "Проверить скачанный APK", false, v -> pick());
    choose.setId(PICK_BUTTON);
    status = text(permissionCard, "", 14, TEXT, false);
    status.setTextIsSelectable(true);
    continueInstall = button(permissionCard, "Продолжить установку", true, v -> launchPending());
    cancel = button(permissionCard, "Отменить проверку", false, v -> Installer.cancel(this));

    text(root, "2. Передать результат", 19, TEXT, true);
    text(root, "После ошибки вернитесь сюда. Сохраните отчёт и пришлите его нам — или выберите «Поделиться».", 14, MUTED, false);
    Button save = button(root, "Сохранить отчёт", true, v -> save());
    save.setId(SAVE_BUTTON);
    Button share = button(root, "Поделиться отчётом", false, v -> share());
    share.setId(SHARE_BUTTON);
    text(root, "Только сведения об устройстве, файле и установке. Без переписки, контактов и входа в аккаунт. Данные отправляются только когда вы сами делитесь отчётом.", 12, MUTED, false);
    button(root, "Показать содержимое отчёта", false, v -> {
      preview.setVisibility(preview.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      if (preview.getVisibility() == View.VISIBLE) preview.setText(Report.text(this));
    });
    preview = text(root, "", 11, MUTED, false);
    preview.setTypeface(Typeface.MONOSPACE);
    preview.setTextIsSelectable(true);
    preview.setVisibility(View.GONE);
    text(root, "Диагностика 0.0.1 · Android 8 и новее", 11, MUTED, false);

    setContentView(scroll);
    // Records the opening event only while no report key is stored yet, so reopening the screen
    // does not add it again.
    if (!Report.prefs(this).contains("report")) Report.event(this, "diagnostic-opened", Report.device(this));
    // Must run after every view field is assigned, because render touches all of them, including
    // preview.
    render();
  }

  @Override protected void onStart() {
    super.onStart();
    // The listener is registered only between onStart and onStop, so preference changes made while
    // stopped are picked up by the render call in onResume.
    Report.prefs(this).registerOnSharedPreferenceChangeListener(this);
  }

  @Override protected void onStop() {
    Report.prefs(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onStop();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Installer.reconcile runs before render, so the buttons reflect any installer state updated
    // while the screen was away.
    Installer.reconcile(this);
    render();
    launchPending();
  }

  @Override protected void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("saveText", saveText);
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Callbacks can arrive on other threads. If already on the UI thread, the block runs
    // immediately, which can re-enter launchPending; the launching flag absorbs that.
    runOnUiThread(() -> {
      render();
      if (resumed) launchPending();
    });
  }

  private void render() {
    boolean allowed = getPackageManager().canRequestPackageInstalls();
    device.setText(Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
    permissionText.setText(allowed ? "Разрешение на установку выдано." : "Сначала разрешите установку для «FenveLio · установка» в настройках Android.");
    permission.setVisibility(allowed ? View.GONE : View.VISIBLE);
    status.setText(Report.prefs(this).getString("message", "Готово к проверке. Интернет не нужен."));
    int sessionId = Report.prefs(this).getInt("sessionId", -1);
    // A sessionId of -1, the default, means no session; either a busy installer or a stored
    // session locks the start buttons.
    boolean active = Installer.BUSY.get() || sessionId >= 0;
    install.setEnabled(!active);
    install.setAlpha(active ? 0.5f : 1f);
    choose.setEnabled(!active);
    choose.setAlpha(active ? 0.5f : 1f);
    // Cancel is offered only for an existing session that the installer is not actively working
    // on.
    cancel.setVisibility(sessionId >= 0 && !Installer.BUSY.get() ? View.VISIBLE : View.GONE);
    continueInstall.setVisibility(Report.prefs(this).contains("pendingIntent") ? View.VISIBLE : View.GONE);
    if (preview.getVisibility() == View.VISIBLE) preview.setText(Report.text(this));
  }

  private boolean permissionReady() {
    // When the permission is missing, this returns false after showing the dialog, and each caller
    // must stop there.
    if (getPackageManager().canRequestPackageInstalls()) return true;
    Report.event(this, "installation-permission-needed", Report.device(this));
    new AlertDialog.Builder(this)
      .setTitle("Нужно разрешение Android")
      .setMessage("Откройте настройки, разрешите установку для «FenveLio · установка», затем вернитесь и нажмите проверку ещё раз.")
      .setPositiveButton("Открыть настройки", (d, w) -> openPermission())
      .setNegativeButton("Не сейчас", null)
      .show();
    return false;
  }

  private void openPermission() {
    Report.event(this, "installation-permission-settings-opened", Report.device(this));
    // Opens the per-app unknown-sources settings page for this package; a failure such as no
    // handling activity goes to error instead of crashing.
    try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
    catch (Exception e) { error("Не удалось открыть настройки установки", e); }
  }

  private void start(Uri uri) {
    if (!permissionReady()) return;
    Installer.start(this, uri);
  }

  private void pick() {
    if (!permissionReady()) return;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_TITLE, "Выберите скачанный APK FenveLio");
    try { startActivityForResult(intent, PICK); }
    catch (Exception e) { error("Не удалось открыть выбор файла", e); }
  }

  // Opens the system confirmation stored by the installer, once, while the activity is in front.
  private void launchPending() {
    String raw = Report.prefs(this).getString("pendingIntent", null);
    // All three guards are needed: not resumed means the confirmation would open behind other
    // screens, launching blocks re-entry, and null means nothing is pending.
    if (!resumed || launching || raw == null) return;
    launching = true;
    try {
      // Parsing happens before the key is removed, so a value that cannot be parsed stays stored
      // and the continue button remains visible.
      Intent intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
      // The key is removed synchronously with commit before startActivity, so the same
      // confirmation is not opened a second time by the next resume or change callback.
      Report.prefs(this).edit().remove("pendingIntent").commit();
      Report.event(this, "system-confirmation-opened", Report.object());
      Report.state(this, "WAITING_SYSTEM", "Подтвердите установку в окне Android. После ошибки вернитесь сюда и сохраните отчёт.");
      startActivity(intent);
    } catch (Exception e) { error("Не удалось открыть системное подтверждение", e); }
    finally { launching = false; }
  }

  private void save() {
    // Snapshots the text now; onActivityResult writes it once the user picks a destination.
    saveText = Report.text(this);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "FenveLio-install-report.txt");
    try { startActivityForResult(intent, SAVE); } catch (Exception e) { error("Не удалось открыть сохранение отчёта", e); }
  }

  private void share() {
    try {
      // The report is written to a fixed file in app storage; ReportProvider.URI is what the
      // receiving app reads.
      try (OutputStream output = new FileOutputStream(new File(getFilesDir(), "FenveLio-install-report.txt"))) {
        output.write(Report.text(this).getBytes(StandardCharsets.UTF_8));
      }
      Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, ReportProvider.URI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The read-grant flag covers URIs in the intent's data and clip data, so the stream URI is
      // also placed in ClipData for the grant to reach the receiver.
      intent.setClipData(ClipData.newRawUri("FenveLio-install-report.txt", ReportProvider.URI));
      startActivity(Intent.createChooser(intent, "Передать отчёт об установке"));
    } catch (Exception e) { error("Не удалось подготовить отчёт", e); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Cancelled pickers and results without a URI are ignored without any message.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    if (request == PICK) start(data.getData());
    if (request == SAVE) try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
      // A null stream is turned into an exception so it takes the same error path as a failed
      // write.
      if (output == null) throw new IOException("Файл недоступен");
      // Falls back to fresh report text when no snapshot exists.
      output.write((saveText == null ? Report.text(this) : saveText).getBytes(StandardCharsets.UTF_8));
      Toast.makeText(this, "Отчёт сохранён", Toast.LENGTH_LONG).show();
    } catch (Exception e) { error("Не удалось сохранить отчёт", e); }
  }

  private void error(String action, Exception e) {
    // Every failure is recorded in the report with the action label and the exception's toString,
    // then the user sees a generic retry dialog titled with the action.
    Report.event(this, "ui-error", Report.object("action", action, "message", e.toString()));
    new AlertDialog.Builder(this).setTitle(action).setMessage("Попробуйте ещё раз. Подробности добавлены в отчёт.").setPositiveButton("Понятно", null).show();
  }
}
