/*
 * Tests offline queuing. saveEventually and deleteEventually calls made while the connectivity
 * broadcast reports no connection are held, then replayed once it reports a connection. A request
 * that gets no answer is sent again after a pause. Connectivity is faked by setting the shadow
 * ConnectivityManager's active network and sending CONNECTIVITY_ACTION.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class EventuallyManagerTest extends MbTestBase {

  /**
   * Idling the main looper delivers the broadcast to registered receivers before the test goes on.
   */
  private void broadcast(boolean connected) {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void savesAndDeletesQueuedOfflineAreSentInOrderOnceOnline() throws Exception {
    NCMBUser[] user = new NCMBUser[1];
    // Gives user[0] an object the backend already holds and records "login ok" as the first call.
    NCMBUser.logInAuthenticateEnd("google",
        new JSONObject().put("id", "taro").put("access_token", "t"), loggedIn(user));
    NCMBObject old = new NCMBObject("Memo");
    old.put("text", "old");
    // Saved while online, so old has an objectId for the queued delete.
    old.save();

    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkInfo online = manager.getActiveNetworkInfo();
    // No active network plus the broadcast puts the library offline before any Eventually call is
    // made.
    shadowOf(manager).setActiveNetworkInfo(null);
    broadcast(false);
    user[0].put("nickname", "taro");
    user[0].saveEventually(saved("user"));
    NCMBObject memo = new NCMBObject("Memo");
    memo.put("text", "new");
    memo.saveEventually(saved("memo"));
    // Points at memo, which has no objectId until its queued save is sent.
    NCMBObject note = new NCMBObject("Note");
    note.put("memo", memo);
    note.saveEventually(saved("note"));
    old.deleteEventually(deleted("old"));
    Thread.sleep(200); // the replay threads started offline end at once; online, a new one starts

    shadowOf(manager).setActiveNetworkInfo(online);
    broadcast(true);
    await(() -> calls.size() == 5);
    // Five calls in order: the login, then the four queued operations in the order they were made.
    assertEquals("[login ok, user ok, memo ok, note ok, old ok]", calls.toString());
    note.fetch();
    // The pointer stored on note carries the objectId memo got when its queued save ran, so the
    // reference was resolved at replay time.
    assertEquals(memo.getObjectId(), new JSONObject(note.getString("memo")).getString("objectId"));
    try {
      old.fetch();
      fail();
    } catch (NCMBException e) {
      // The 404 code shows the queued delete reached the backend.
      assertEquals("E404001", e.getCode());
    }
  }

  @Test
  public void aRequestThatGetsNoAnswerIsSentAgainAfterAPause() throws Exception {
    List<Long> attempts = Collections.synchronizedList(new ArrayList<>());
    // Port 0 picks a free loopback port, and the backlog of 50 lets connections wait while the
    // accept loop runs.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try {
          while (true) {
            silent.accept().close(); // no answer, as when the line drops
            attempts.add(System.currentTimeMillis());
          }
        } catch (IOException e) {
          // closed
        }
      }).start();
      // Points the library at the silent socket instead of the backend MbTestBase started.
      NCMB.initialize(app, "app-key", "client-key", "http://127.0.0.1:" + silent.getLocalPort() + "/");
      new NCMBObject("Memo").saveEventually();
      // One pass opens up to three connections: the JDK resends a POST that got no answer.
      await(() -> attempts.size() >= 4);
      // The fourth connection belongs to a second pass, and a gap of at least 2000 ms from the
      // first shows the replay paused before retrying.
      assertTrue(attempts.toString(), attempts.get(3) - attempts.get(0) >= 2000);
      // The queue is kept as files under EventuallyCache in the library's directory.
      for (File queued : new File(NCMB.getNCMBDir(), "EventuallyCache").listFiles()) {
        queued.delete(); // ends the replay
      }
    }
  }
}
