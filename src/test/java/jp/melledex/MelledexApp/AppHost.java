package jp.melledex.MelledexApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.hs23gr.SplashActivity;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;

/**
 * Does the host's part for the app under Robolectric: the stand-in server, the manifest's
 * providers, the main looper and background tasks, and the activities the app starts, as a device
 * would (the new one resumes, the one below stops, a finished one is destroyed).
 */
public final class AppHost {
  public static StandInServer server;
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /** Intents for other apps (browser, store), in the order asked. */
  public final List<Intent> outside = new ArrayList<>();

  /** Starts the stand-in server once per JVM and the process's providers. */
  public AppHost() {
    // The port is the one R.string.serverurl names; another run on this machine may hold it for a while.
    for (int tries = 0; server == null; tries++) {
      try {
        server = StandInServer.start(18080, new File("stubs/server"));
      } catch (IOException e) {
        if (tries > 600) throw new IllegalStateException(e);
        pause(500);
      }
    }
    // A new process: background work of an earlier test in this JVM ends first, and what it posted is dropped.
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int i = 0; i < 300 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) pause(50);
    shadowOf(Looper.getMainLooper().getQueue()).reset();
    Robolectric.setupContentProvider(InitializationProvider.class);
  }

  /** Launches the app as its launcher icon does. */
  public AppHost launch() {
    return open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
  }

  /** Launches the app and waits until its top screen has loaded, closing its notice popups as a user does. */
  public AppTopActivity launchToTop() {
    AppTopActivity top = launch().waitForTop(AppTopActivity.class);
    closePopups(top);
    return top;
  }

  /** Closes the top screen's notice popups as they come, until it loads the ad page that follows them. */
  public void closePopups(AppTopActivity top) {
    WebView ad = top.findViewById(R.id.liveaidad);
    waitFor(() -> {
      Fragment popup = top.getSupportFragmentManager().findFragmentByTag("popup");
      if (popup != null && popup.getView() != null) popup.requireView().findViewById(R.id.btn_close).performClick();
      return shadowOf(ad).getLastLoadedUrl() != null;
    }, 20000);
  }

  /** Starts the activity the intent names on top of the current one. */
  public AppHost open(Intent intent) {
    Class<? extends Activity> cls;
    try {
      cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    int flags = intent.getFlags();
    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (!cls.isInstance(stack.get(i).get())) continue;
        while (stack.size() > i + 1) close(stack.size() - 1);
        stack.get(i).restart().newIntent(intent).resume();
        settle();
        return this;
      }
    }
    ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (below != null) below.pause();
    stack.add(Robolectric.buildActivity(cls, intent).setup());
    if (below != null) below.stop();
    settle();
    return this;
  }

  /** Turns the device to landscape: the top activity is recreated, as for any unhandled configuration change. */
  public AppHost rotate() {
    RuntimeEnvironment.setQualifiers("+land");
    stack.get(stack.size() - 1).configurationChange();
    settle();
    return this;
  }

  /** The resumed activity, null once all are closed. */
  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  @SuppressWarnings("unchecked")
  public <T extends Activity> T top(Class<T> cls) {
    return cls.cast(top());
  }

  /** Presses the system Back key. */
  public AppHost back() {
    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    settle();
    return this;
  }

  /**
   * Runs the main looper and waits for background work until the condition holds or the time is
   * up, starting the activities the app asks for and closing the finished ones on the way.
   */
  public boolean waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      settle();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      pause(20);
    }
  }

  /** Waits until an activity of the class is resumed on top. */
  public <T extends Activity> T waitForTop(Class<T> cls) {
    if (!waitFor(() -> cls.isInstance(top()), 20000)) {
      throw new AssertionError("not shown: " + cls.getSimpleName() + ", top is " + top());
    }
    return cls.cast(top());
  }

  /** One round of the host's work. */
  public void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (next == null && top() != null) next = shadowOf(top()).getNextStartedActivity();
    if (next != null) {
      if (next.getComponent() != null) open(next);
      else outside.add(next);
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> c = stack.get(i);
      if (c.get().isFinishing()) {
        boolean wasTop = i == stack.size() - 1;
        close(i);
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Destroys the activity at index i; only the top one is resumed and has to pause and stop first. */
  private void close(int i) {
    ActivityController<? extends Activity> c = stack.remove(i);
    if (i == stack.size()) c.pause().stop();
    c.destroy();
  }
}
