/*
 * Launches one launcher activity of the app under Robolectric, picked by the "screen" system
 * property, and prints its title and visible text. It first confirms the activity answers the
 * MAIN/LAUNCHER intent, then registers an AudioService binder so the activity's bind call finds
 * it. After setup it alternates idling the main looper with starting any requested
 * playlist-manager service until the list has rows. It then walks the view tree from the content
 * root.
 */
package com.bralavio.indihitsong2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a launcher screen the way the platform does and prints what it shows:
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio414469 (or Audio412214, Audio412218).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // With no property given this is the package name followed by ".Audio414469".
    String screen = app.getPackageName() + "." + System.getProperty("screen", "Audio414469");
    // The launcher's intent for the screen, as the manifest declares it.
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent launch = null;
    // There is no break, so the last matching entry builds the intent.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
      if (info.activityInfo.name.equals(screen)) {
        launch = new Intent(query).setClassName(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
    }
    if (launch == null) {
      throw new IllegalArgumentException(screen + " is not a launcher screen");
    }
    // The system creates AudioService when the screen binds it.
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // Any bind to AudioService now gets the binder this service returned for the launch intent.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(launch));
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // An expandable playlist comes from the screen's playlist manager, which the system runs when
    // the screen starts it; its jobs run on the manager's worker thread.
    RecyclerView rows = activity.findViewById(R.id.recycler);
    // Runs at most 500 rounds of a 10 ms sleep plus looper idle, about five seconds or more. If
    // the list is still empty afterwards, the screen is printed anyway with no error.
    for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null && started.getComponent().getClassName().endsWith("_PlaylistManager")) {
        // Each requested playlist manager is created and started with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
            .create().startCommand(0, 1);
      }
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Title: " + activity.getTitle());
    print(activity.findViewById(android.R.id.content), "");
  }

  /** The texts and the visible buttons of the view tree. */
  private static void print(View view, String indent) {
    // Skipping a hidden view also skips its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    } else if (view instanceof ImageButton) {
      System.out.println(indent + "[" + view.getContentDescription() + "]");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Only direct children of the recycler get two extra spaces, so each row stands out under
        // the title.
        print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == R.id.recycler ? "  " : ""));
      }
    }
  }
}
