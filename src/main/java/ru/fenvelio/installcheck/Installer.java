/*
 * Checks a target app's APK and hands it to the Android package installer. start copies either the
 * bundled asset or a file the user picked into the cache, then runs inspect to test its size,
 * package name, signing certificate and SHA-256. Only after those checks pass does it create an
 * installer session, stream the file into it and commit it with a PendingIntent that reports the
 * result. The stored sessionId, the shared BUSY flag and the single worker thread keep start,
 * cancel and reconcile from running over one another.
 */
package ru.fenvelio.installcheck;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class Installer {
    /**
     * Package name that an inspected APK must declare; the install session is also restricted to
     * it.
     */
    static final String TARGET = "ru.fenvelio.mobile";
    /**
     * Lowercase hex SHA-256 of the one signing certificate inspect accepts, compared with the
     * value it computes from the archive.
     */
    static final String CERT_HASH = "fd1c4744e29530d660732ecdfa93b15103aa7cb8eb1ae79e55f01e241c42d400";

    /**
     * SHA-256 опубликованного файла .apk 1.2.7.
     */
    static final String APK_HASH = "385f508a353cdbc473bf51855d137f29df4fec31230c953a8f1e4649a430f4ba";

    static final String RESULT_ACTION = "ru.fenvelio.installcheck.INSTALL_RESULT";
    /**
     * One worker thread, so file copying, hashing and session writes from separate start calls
     * never run at the same time.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * True while start is setting up or a worker is still running; reconcile skips its checks
     * while it is set.
     */
    static final AtomicBoolean BUSY = new AtomicBoolean();

    /**
     * Masking turns a negative byte into 0..255, so byte -1 becomes 255 and prints "ff", and 5
     * prints "05". The result is always two characters per byte, so a 32-byte SHA-256 gives 64
     * characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /**
     * Closes the given stream as well, so the caller gives up ownership of it. The size is checked
     * after each read and before that chunk is written, so reading stops once 20,971,520 bytes
     * have been passed.
     */
    static void copy(InputStream input, File output) throws Exception {
        try (InputStream source = input; OutputStream target = new FileOutputStream(output)) {
            byte[] buffer = new byte[65_536]; long total = 0; int count;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                if (total > 20L * 1024 * 1024) throw new IllegalArgumentException("APK больше 20 МБ: это не ожидаемый файл FenveLio.");
                target.write(buffer, 0, count);
            }
        }
    }

    /**
     * Records facts about the file, then rejects it. The report event is written before any check
     * can throw, so the details survive a rejection. The checks run in order: unreadable archive,
     * wrong package or certificate, a bundled copy that differs from APK_HASH, then version 1.2.7
     * or 1.2.6 files whose hash differs from the published one.
     */
    static JSONObject inspect(Context context, File file, boolean bundled) throws Exception {
        String actualHash = hash(file);
        JSONObject facts = Report.object(
                "bytes", file.length(),
                "sha256", actualHash,
                "bundled", bundled,
                "matchesPublished127", APK_HASH.equals(actualHash),
                "matchesPublished126", "0f49eae1853f1c4ccb75ec37b2cea03292e48e5637a9f90b773411d011d96cef".equals(actualHash)
        );
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (info == null) {
            Report.event(context, "apk-invalid", facts);
            throw new IllegalArgumentException("Android не смог прочитать APK. Файл повреждён или имеет другой формат.");
        }
        String certificate = "";
        // With no signatures, or with more than one, certificate stays empty and cannot match the
        // 64-digit CERT_HASH, so such files are refused at the package and certificate check.
        if (info.signatures != null && info.signatures.length == 1) {
            certificate = hex(MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()));
        }
        facts.put("package", info.packageName)
                .put("version", info.versionName)
                .put("versionCode", info.versionCode)
                .put("minSdk", info.applicationInfo.minSdkVersion)
                .put("targetSdk", info.applicationInfo.targetSdkVersion)
                .put("certificateSha256", certificate);
        Report.event(context, "apk-inspected", facts);
        if (!TARGET.equals(info.packageName) || !CERT_HASH.equals(certificate)) {
            throw new IllegalArgumentException("Это не подписанный файл FenveLio. Установка остановлена; сведения сохранены в отчёте.");
        }
        if (bundled && !APK_HASH.equals(actualHash)) {
            throw new IllegalArgumentException("Встроенный APK повреждён. Скачайте диагностику заново.");
        }
        // A user-selected file that calls itself 1.2.7 must also be byte-for-byte the published
        // build, not only carry the right signature.
        if ("1.2.7".equals(info.versionName) && !APK_HASH.equals(actualHash)) {
            throw new IllegalArgumentException("Файл 1.2.7 отличается от оригинала на сайте. Сведения сохранены в отчёте.");
        }
        if ("1.2.6".equals(info.versionName) && !facts.optBoolean("matchesPublished126")) {
            throw new IllegalArgumentException("Файл 1.2.6 отличается от оригинала на сайте. Сведения сохранены в отчёте.");
        }
        return facts;
    }

    /**
     * Returns at once if a worker is already busy or a stored sessionId shows a session is still
     * outstanding. After a successful commit sessionId stays set, so later calls also return here
     * until it is cleared.
     */
    static void start(Context context, Uri chosen) {
        Context appContext = context.getApplicationContext();
        // The compare-and-set lets only one caller pass; every return after this point must reset
        // BUSY.
        if (!BUSY.compareAndSet(false, true)) return;
        if (Report.prefs(appContext).getInt("sessionId", -1) != -1) {
            BUSY.set(false);
            return;
        }
        // commit writes synchronously, so the reset is saved before the worker starts.
        Report.prefs(appContext).edit().putInt("trackedSessionId", -1).commit();
        Report.event(appContext, "attempt-started", Report.object(
                "source", chosen == null ? "bundled-1.2.7" : "user-selected-file",
                "device", Report.device(appContext)));
        Report.state(appContext, "PREPARING", "Проверяем файл и готовим системную установку…");
        WORK.execute(() -> {
            int id = -1;
            try {
                // The same cache file is overwritten on every attempt.
                File candidate = new File(appContext.getCacheDir(), "candidate.apk");
                InputStream source = chosen == null
                        ? appContext.getAssets().open("fenvelio-1.2.7.apk")
                        : appContext.getContentResolver().openInputStream(chosen);
                copy(source, candidate);
                inspect(appContext, candidate, chosen == null);
                // Checked only after inspection, so a rejected file is reported as rejected even
                // when install permission is missing.
                if (!appContext.getPackageManager().canRequestPackageInstalls()) {
                    throw new SecurityException("Разрешите установку для «FenveLio · установка» и повторите проверку.");
                }
                PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(TARGET);
                params.setAppLabel("FenveLio");
                params.setSize(candidate.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, the system always shows its confirmation prompt.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
                }
                id = installer.createSession(params);
                // Saved right after creation, so cancel and reconcile can find the session, and
                // the catch block can abandon it through id if a later step fails.
                Report.prefs(appContext).edit().putInt("sessionId", id)
                        .putInt("trackedSessionId", id).remove("pendingIntent").commit();
                Report.event(appContext, "session-created", Report.object("sessionId", id));
                try (PackageInstaller.Session session = installer.openSession(id);
                     InputStream input = new FileInputStream(candidate);
                     OutputStream output = session.openWrite("base.apk", 0, candidate.length())) {
                    byte[] buffer = new byte[65_536]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Flushes the written bytes to the session's storage before the stream closes
                    // and the session is committed.
                    session.fsync(output);
                }
                Intent result = new Intent(appContext, InstallResultReceiver.class)
                        .setAction(RESULT_ACTION)
                        .setData(Uri.parse("fenvelio-installcheck://session/" + id));
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer fills in the result extras, so the intent must stay mutable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent pending = PendingIntent.getBroadcast(appContext, id, result, flags);
                // The state is set before commit, because the system prompt can appear as soon as
                // the commit happens.
                Report.state(appContext, "WAITING_SYSTEM", "Ждём ответ Android. Подтвердите установку в системном окне.");
                try (PackageInstaller.Session commit = installer.openSession(id)) {
                    commit.commit(pending.getIntentSender());
                }
            } catch (Exception exception) {
                // An id of 0 or above means createSession succeeded, so the half-built session is
                // abandoned instead of being left open.
                if (id >= 0) {
                    try { appContext.getPackageManager().getPackageInstaller().abandonSession(id); } catch (Exception ignored) {}
                }
                Report.prefs(appContext).edit().putInt("sessionId", -1).remove("pendingIntent").commit();
                Report.event(appContext, "preparation-failed", Report.object("exception", exception.getClass().getName(), "message", String.valueOf(exception.getMessage())));
                Report.state(appContext, "FAILED", exception.getMessage() == null ? "Не удалось подготовить установку. Сохраните отчёт." : exception.getMessage());
            } finally {
                BUSY.set(false);
                // elapsedRealtime counts from boot and ignores wall-clock changes. apply writes in
                // the background, since nothing here waits for the value.
                Report.prefs(appContext).edit().putLong("workerFinishedAt", SystemClock.elapsedRealtime()).apply();
            }
        });
    }

    /**
     * An error from abandonSession is only logged; the stored session is still cleared and the
     * state set to CANCELED.
     */
    static void cancel(Context context) {
        int id = Report.prefs(context).getInt("sessionId", -1);
        if (id < 0) return;
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(id);
        } catch (Exception exception) {
            Report.event(context, "cancel-error", Report.object("message", exception.toString()));
        }
        Report.event(context, "cancel-requested", Report.object("sessionId", id));
        Report.prefs(context).edit().putInt("sessionId", -1).remove("pendingIntent").commit();
        Report.state(context, "CANCELED", "Проверка отменена. Её ход сохранён в отчёте.");
    }

    static void reconcile(Context context) {
        // Skipped while a worker runs, because its PREPARING state and its missing sessionId are
        // not yet final.
        if (BUSY.get()) return;
        int id = Report.prefs(context).getInt("sessionId", -1);
        String state = Report.prefs(context).getString("state", "READY");
        // A stored PREPARING with no session while no worker runs in this process means earlier
        // preparation never finished.
        if (id < 0 && "PREPARING".equals(state)) {
            Report.event(context, "preparation-interrupted", Report.object());
            Report.state(context, "INTERRUPTED", "Подготовка была прервана. Можно повторить проверку.");
        }
        if (id < 0) return;
        PackageInstaller.SessionInfo info = context.getPackageManager().getPackageInstaller().getSessionInfo(id);
        // A null result means the system no longer knows the session, so it is cleared without a
        // known outcome. A session that is still active is left unchanged.
        if (info == null) {
            Report.event(context, "session-no-longer-active", Report.object("sessionId", id, "device", Report.device(context)));
            Report.prefs(context).edit().putInt("sessionId", -1).remove("pendingIntent").commit();
            Report.state(context, "UNKNOWN", "Сессия установки завершилась. Подробный ответ Android ещё не получен; сохраните отчёт или повторите проверку.");
        }
    }
}
