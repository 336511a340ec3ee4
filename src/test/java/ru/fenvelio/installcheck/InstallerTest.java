/*
 * Checks that Installer.inspect rejects an APK whose archive info names another package, or names
 * the target package signed with an unexpected certificate, and that it logs what it read before
 * refusing. Robolectric's package manager is told what to report for the candidate path, so the
 * file's three bytes never need to be a real APK.
 */
package ru.fenvelio.installcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** The host's answer for another package, then for the target package signed by another key: both refused after logging. */
  @Test
  public void refusesOtherPackageOrCertificate() throws Exception {
    File candidate = new File(context.getCacheDir(), "candidate.apk");
    Files.write(candidate.toPath(), new byte[] {1, 2, 3});
    byte[] key = {4, 5, 6};
    PackageInfo info = new PackageInfo();
    info.versionName = "1.2.8";
    info.applicationInfo = new ApplicationInfo();
    // The signature bytes are {4, 5, 6}; certificateSha256 must be the hex SHA-256 of exactly
    // these bytes, as Installer.hex formats it.
    info.signatures = new Signature[] {new Signature(key)};
    // The same PackageInfo is reused with only the package name changed, and is registered again
    // each round so the second lookup reports TARGET.
    for (String name : new String[] {"other.app", Installer.TARGET}) {
      info.packageName = name;
      shadowOf(context.getPackageManager()).setPackageArchiveInfo(candidate.getAbsolutePath(), info);
      try {
        Installer.inspect(context, candidate, false);
        fail();
      } catch (IllegalArgumentException e) {
        assertEquals("Это не подписанный файл FenveLio. Установка остановлена; сведения сохранены в отчёте.", e.getMessage());
      }
      JSONArray events = Report.data(context).getJSONArray("events");
      // The apk-inspected event is written before the refusal, so the newest event still carries
      // the inspected facts.
      assertEquals("apk-inspected", events.getJSONObject(events.length() - 1).getString("type"));
      JSONObject facts = events.getJSONObject(events.length() - 1).getJSONObject("details");
      assertEquals(name, facts.getString("package"));
      assertEquals("1.2.8", facts.getString("version"));
      assertEquals(Installer.hex(MessageDigest.getInstance("SHA-256").digest(key)), facts.getString("certificateSha256"));
    }
  }
}
