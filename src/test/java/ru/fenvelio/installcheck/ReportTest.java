/*
 * Covers Report's stored JSON and ReportProvider's limits: trimming of the event list, recovery
 * from a stored value that is not JSON, the key and value pairing of Report.object, and the
 * provider refusing writes and unknown URIs. Reports are seeded or corrupted by writing the raw
 * "report" preference directly, then read back through Report.data.
 */
package ru.fenvelio.installcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private JSONArray events() throws Exception { return Report.data(context).getJSONArray("events"); }

  @Test
  public void eventLogKeepsLatestSixtyOnceFull() throws Exception {
    // A report already holding createdAtPhoneUtc shows, at the end, that events are added to it
    // rather than replacing it.
    Report.prefs(context).edit().putString("report", "{\"createdAtPhoneUtc\":\"first\"}").commit();
    for (int i = 0; i < 80; i++) Report.event(context, "e" + i, Report.object());
    // All 80 events are kept; trimming starts only with the next one.
    assertEquals(80, events().length());
    JSONObject last = events().getJSONObject(79);
    assertEquals("e79", last.getString("type"));
    // phoneUtc is an ISO-8601 UTC time with milliseconds and a Z suffix.
    assertTrue(last.getString("phoneUtc").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    Report.event(context, "new", Report.object());
    // After the 81st event, 61 remain: e20 to e79 plus new, so the 20 oldest were dropped.
    assertEquals(61, events().length());
    assertEquals("e20", events().getJSONObject(0).getString("type"));
    assertEquals("new", events().getJSONObject(60).getString("type"));
    assertEquals("first", Report.data(context).getString("createdAtPhoneUtc"));
  }

  @Test
  public void unparsableReportStartsAfresh() throws Exception {
    Report.prefs(context).edit().putString("report", "not json").commit();
    Report.event(context, "fresh", Report.object());
    assertEquals(1, events().length());
  }

  @Test(expected = IllegalArgumentException.class)
  public void oddObjectArgumentsThrow() {
    // Arguments alternate key and value, so a lone key has no value and is refused.
    Report.object("key");
  }

  @Test
  public void providerRefusesWritesAndOtherUris() throws Exception {
    ContentResolver resolver = context.getContentResolver();
    // Same authority as ReportProvider.URI but another path.
    Uri other = Uri.parse("content://ru.fenvelio.installcheck.reports/other.txt");
    // A read-write open is refused with SecurityException, as is any URI but the report's; insert,
    // update and delete are unsupported.
    assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(ReportProvider.URI, "rw"));
    assertThrows(SecurityException.class, () -> resolver.getType(other));
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(ReportProvider.URI, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(ReportProvider.URI, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(ReportProvider.URI, null, null));
  }
}
