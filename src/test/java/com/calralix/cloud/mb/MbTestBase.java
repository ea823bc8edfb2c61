package com.calralix.cloud.mb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.mb.MbBackend;

/** Runs each test against its own stand-in backend on a free loopback port, with NCMB pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class MbTestBase {
  Application app;
  MbBackend backend;
  /** What the callbacks reported, in order. */
  final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void startBackend() throws IOException {
    app = RuntimeEnvironment.getApplication();
    backend = MbBackend.start(0);
    NCMB.initialize(app, "app-key", "client-key", backend.url());
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** Runs the main looper until the condition holds. */
  void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out; calls: " + calls, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Waits until the background tasks queued so far have run. */
  void drain() throws Exception {
    FutureTask<Void> marker = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(marker);
    marker.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** "ok", the backend's code, or the cause's class when the library failed before an answer. */
  static String code(NCMBException e) {
    return e == null ? "ok" : e.getCause() != null ? e.getCause().getClass().getSimpleName() : e.getCode();
  }

  SaveCallback saved(String name) {
    return new SaveCallback() {
      @Override
      public void done(NCMBException e) {
        calls.add(name + " " + code(e));
      }
    };
  }

  DeleteCallback deleted(String name) {
    return new DeleteCallback() {
      @Override
      public void done(NCMBException e) {
        calls.add(name + " " + code(e));
      }
    };
  }

  LogInCallback loggedIn(NCMBUser[] user) {
    return new LogInCallback() {
      @Override
      public void done(NCMBUser u, NCMBException e) {
        user[0] = u;
        calls.add("login " + code(e));
      }
    };
  }
}
