/*
 * Handles the package installer's status broadcast for one install session. Every status is logged
 * with its extras as a report event. Stored install state is then updated only for the tracked
 * session. The session id is taken from the last path segment of the intent's data URI. A
 * pending-user-action status saves the confirmation intent as a URI string under pendingIntent.
 * Any other status ends the session and sets a final state of SUCCESS, CANCELED or FAILED in the
 * shared Report preferences.
 */
package ru.fenvelio.installcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with another action or no data URI are dropped, because the session id is
        // parsed from that URI.
        if (!Installer.RESULT_ACTION.equals(intent.getAction()) || intent.getData() == null) return;

        int sessionId;
        try {
            // A missing or non-numeric last segment throws, and the broadcast is ignored; data
            // ending in "/42" gives session 42.
            sessionId = Integer.parseInt(intent.getData().getLastPathSegment());
        } catch (Exception ignored) {
            return;
        }

        // A missing status extra is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The event is logged before the session filter below, so statuses of untracked sessions
        // still reach the report.
        Report.event(context, "installer-result", Report.object("sessionId", sessionId,
                "status", status, "statusName", name(status),
                "statusMessage", message == null ? "" : message,
                "legacyStatus", intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", Integer.MIN_VALUE),
                "otherPackage", intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME),
                "package", intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)));
        // A value of -1 means no session is pending.
        int pending = Report.prefs(context).getInt("sessionId", -1);
        // Only react to the tracked session, and only while no other session is pending
        if (Report.prefs(context).getInt("trackedSessionId", -1) != sessionId
                || pending >= 0 && pending != sessionId) return;

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Confirmation is handled only while this exact session is pending; with pending at
            // -1, the status is dropped even for the tracked session.
            if (pending != sessionId) return;
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                Report.state(context, "FAILED",
                        "Android запросил подтверждение, но не передал окно установки. Сохраните отчёт.");
            } else {
                // commit writes synchronously, so the confirmation URI is stored before the state
                // changes to NEED_CONFIRMATION.
                Report.prefs(context).edit()
                        .putString("pendingIntent", confirmation.toUri(Intent.URI_INTENT_SCHEME))
                        .commit();
                Report.state(context, "NEED_CONFIRMATION",
                        "Подтвердите установку FenveLio в окне Android.");
            }
            return;
        }

        // Any status other than pending user action is final: the pending id is reset to -1, the
        // session is recorded as the last result, and the stale confirmation intent is removed.
        Report.prefs(context).edit().putInt("sessionId", -1)
                .putInt("lastResultSession", sessionId)
                .remove("pendingIntent").commit();
        String text = status == PackageInstaller.STATUS_SUCCESS
                ? "FenveLio установлен. Отчёт можно сохранить."
                : status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "Установка отменена. Ответ Android записан в отчёт."
                : "Android отклонил установку: " + name(status)
                + ". Сохраните отчёт и передайте его нам.";
        // Only success and abort get their own states; every other status, unknown codes included,
        // maps to FAILED.
        String state = status == PackageInstaller.STATUS_SUCCESS ? "SUCCESS"
                : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "CANCELED" : "FAILED";
        Report.state(context, state, text);
    }

    /**
     * Unknown codes become FAILURE_ plus the number, so status 99 gives FAILURE_99.
     */
    static String name(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                return "SUCCESS";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "FAILURE_ABORTED";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "FAILURE_BLOCKED";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "FAILURE_CONFLICT";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "FAILURE_INCOMPATIBLE";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "FAILURE_INVALID";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "FAILURE_STORAGE";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT:
                return "FAILURE_TIMEOUT";
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                return "PENDING_USER_ACTION";
            default:
                return "FAILURE_" + status;
        }
    }
}
