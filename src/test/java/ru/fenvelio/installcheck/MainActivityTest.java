package ru.fenvelio.installcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** Starts the screen as Android's launcher does: through the manifest's MAIN/LAUNCHER entry. */
  private MainActivity launch() {
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  /** Whether a visible view holds this text. */
  private static boolean shows(MainActivity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  @Test
  public void opensScreen() throws Exception {
    MainActivity activity = launch();
    ApplicationInfo app = activity.getApplicationInfo();
    assertEquals("AppTheme", context.getResources().getResourceEntryName(app.theme));
    assertNotNull(context.getDrawable(app.icon));
    assertNotNull(activity.getActionBar());
    assertTrue(shows(activity, Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE));
    assertTrue(shows(activity, "Сначала разрешите установку"));
    assertTrue(shows(activity, "Готово к проверке"));
    JSONArray events = Report.data(context).getJSONArray("events");
    assertEquals(1, events.length());
    assertEquals("diagnostic-opened", events.getJSONObject(0).getString("type"));
    launch();
    assertEquals(1, Report.data(context).getJSONArray("events").length());
  }
}
