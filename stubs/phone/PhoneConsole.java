/*
 * Stand-in for a phone's screen and its user: it runs the app on the stand-in Phone, opens
 * DLNASettingActivity and takes commands from standard input, one a line. After each it prints the
 * top screen and the intents that the app sends to other apps. An About app is installed for
 * com.galdador.action.ABOUT. Start: mvn -q test-compile exec:exec -Dmedia=FOLDER
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import com.galdador.android.dlna.setting.DLNASettingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PhoneConsole {
  private Phone mPhone;
  private final Deque<ActivityController<? extends Activity>> mScreens =
      new ArrayDeque<ActivityController<? extends Activity>>();

  public static void main(String[] args) {
    System.setProperty("phone.media", args.length > 0 ? args[0] : ".");
    Result result = new JUnitCore().run(PhoneConsole.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void use() throws Exception {
    mPhone = new Phone(new File(System.getProperty("phone.media")));
    mPhone.installAboutApp();

    final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    Thread reader = new Thread() {
      public void run() {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          for (String line; (line = in.readLine()) != null;) {
            lines.add(line);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        lines.add("quit");
      }
    };
    reader.setDaemon(true);
    reader.start();

    open(new Intent(mPhone.app, DLNASettingActivity.class));
    printScreen();
    try {
      while (!mScreens.isEmpty()) {
        String line = lines.poll(100, TimeUnit.MILLISECONDS);
        if (line == null) {
          mPhone.run();
          continue;
        }
        String[] words = line.trim().split(" ", 3);
        if (words[0].equals("quit")) {
          break;
        }
        try {
          command(words);
        } catch (RuntimeException e) {
          System.out.println("! " + e);
        }
        mPhone.run();
        for (Intent intent; (intent = shadowOf(mPhone.app).getNextStartedActivity()) != null;) {
          if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(mPhone.app.getPackageName())) {
            open(intent);
          } else {
            System.out.println("-> " + intent.getAction() + " " + intent.getExtras());
          }
        }
        printScreen();
      }
    } finally {
      while (!mScreens.isEmpty()) {
        mScreens.pop().pause().stop().destroy();
      }
      mPhone.run();
      mPhone.shutDown();
    }
  }

  private void command(String[] words) throws Exception {
    PreferenceActivity screen = (PreferenceActivity) mScreens.peek().get();
    Preference preference = words.length > 1 ? screen.getPreferenceScreen().findPreference(words[1]) : null;
    if (words[0].equals("tap") && preference != null) {
      mPhone.tap(screen, words[1]);
    } else if (words[0].equals("type") && preference instanceof EditTextPreference) {
      mPhone.type(screen, words[1], words.length > 2 ? words[2] : "");
    } else if (words[0].equals("menu") && words.length > 1) {
      String title = words.length > 2 ? words[1] + " " + words[2] : words[1];
      RoboMenu menu = menu(screen);
      for (int i = 0; i < menu.size(); i++) {
        if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
          screen.onOptionsItemSelected(menu.getItem(i));
        }
      }
    } else if (words[0].equals("back")) {
      // back destroys the top screen directly; Android's back key goes through onBackPressed,
      // which this skips.
      mScreens.pop().pause().stop().destroy();
    } else if (words[0].equals("wifi") && words.length > 1) {
      mPhone.setWifi(words[1].equals("on"));
    } else if (words[0].equals("rescan")) {
      mPhone.rescan();
    } else {
      System.out.println("? tap KEY | type KEY TEXT | menu TITLE | back | wifi on|off | rescan | quit");
    }
  }

  private static RoboMenu menu(Activity screen) {
    // The menu is rebuilt from onCreateOptionsMenu alone on each call; Android also calls
    // onPrepareOptionsMenu before showing it, which this class never does.
    RoboMenu menu = new RoboMenu(screen);
    screen.onCreateOptionsMenu(menu);
    return menu;
  }

  private void open(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    mScreens.push(Robolectric.buildActivity(type, intent).setup());
    mPhone.run();
  }

  private void printScreen() {
    if (mScreens.isEmpty()) {
      return;
    }
    PreferenceActivity screen = (PreferenceActivity) mScreens.peek().get();
    System.out.println("== " + screen.getTitle() + " ==");
    PreferenceGroup group = screen.getPreferenceScreen();
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      String checked = preference instanceof TwoStatePreference
          ? (((TwoStatePreference) preference).isChecked() ? "[x] " : "[ ] ") : "    ";
      System.out.println(checked + preference.getKey() + " | " + preference.getTitle() + " | "
          + (preference.getSummary() == null ? "" : preference.getSummary()));
    }
    RoboMenu menu = menu(screen);
    for (int i = 0; i < menu.size(); i++) {
      System.out.println("  menu: " + menu.getItem(i).getTitle());
    }
  }
}
