/*
 * Tests the Google sign-in helper: logging in, unlinking and linking again, backend refusals that
 * must leave the local user unchanged, a missing token, a device without an account, and a sign-in
 * cancelled while its token task waits. Tests that pass an account name and scope need no account
 * on the device. The others add one to the shadow AccountManager, with or without a token for the
 * scope.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class NCMBGoogleUtilsTest extends MbTestBase {

  @Test
  public void logInUnlinkAndLinkAgain() throws Exception {
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    NCMBUser[] user = new NCMBUser[1];
    NCMBUser[] again = new NCMBUser[1];
    NCMBGoogleUtils.loginWithGoogleAccount("taro@example.com", "oauth2:profile", loggedIn(user));
    // Each await waits for the next callback, so the operations run strictly one after another.
    await(() -> calls.size() == 1);
    NCMBGoogleUtils.unlink(user[0], saved("unlink"));
    await(() -> calls.size() == 2);
    // The unlink stored a null google entry in authData, which no longer counts as linked.
    assertFalse(NCMBGoogleUtils.isLinked(user[0]));
    NCMBGoogleUtils.linkWithGoogleAccount(user[0], "taro@example.com", "oauth2:profile", saved("link"));
    await(() -> calls.size() == 3);
    assertTrue(NCMBGoogleUtils.isLinked(user[0]));
    // The backend holds the link: the same Google account logs in the same user.
    NCMBGoogleUtils.loginWithGoogleAccount("taro@example.com", "oauth2:profile", loggedIn(again));
    await(() -> calls.size() == 4);
    assertEquals("[login ok, unlink ok, link ok, login ok]", calls.toString());
    // The link now held by the backend makes the second login return the same objectId.
    assertEquals(user[0].getObjectId(), again[0].getObjectId());
  }

  @Test
  public void refusedLinkAndUnlinkLeaveTheUserAsItWas() throws Exception {
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    NCMBUser[] taro = new NCMBUser[1];
    NCMBUser[] hanako = new NCMBUser[1];
    NCMBUser[] again = new NCMBUser[1];
    NCMBGoogleUtils.loginWithGoogleAccount("taro@example.com", "oauth2:profile", loggedIn(taro));
    await(() -> calls.size() == 1);
    NCMBGoogleUtils.loginWithGoogleAccount("hanako@example.com", "oauth2:profile", loggedIn(hanako));
    await(() -> calls.size() == 2);
    NCMBGoogleUtils.unlink(hanako[0], saved("unlink"));
    await(() -> calls.size() == 3);
    // Taro's Google account belongs to another user.
    NCMBGoogleUtils.linkWithGoogleAccount(hanako[0], "taro@example.com", "oauth2:profile", saved("link"));
    // The backend refuses with E409001, and linkUser restores the earlier authData, so hanako
    // stays unlinked.
    await(() -> calls.size() == 4);
    assertFalse(NCMBGoogleUtils.isLinked(hanako[0]));
    // Hanako is the current user, and only Taro's session may unlink Taro.
    NCMBGoogleUtils.unlink(taro[0], saved("unlink taro"));
    await(() -> calls.size() == 5);
    // The refused background unlink restores taro's authData in its callback, so taro is still
    // linked.
    assertTrue(NCMBGoogleUtils.isLinked(taro[0]));
    // The backend is unchanged: Taro's account still logs in Taro.
    NCMBGoogleUtils.loginWithGoogleAccount("taro@example.com", "oauth2:profile", loggedIn(again));
    await(() -> calls.size() == 6);
    // Both refusals show up only as codes in the callbacks; every other step reports ok.
    assertEquals("[login ok, login ok, unlink ok, link E409001, unlink taro E401002, login ok]", calls.toString());
    assertEquals(taro[0].getObjectId(), again[0].getObjectId());
  }

  @Test
  public void aTokenFailureIsReportedOnceAndNothingElse() throws Exception {
    // The account holds no token for the scope: the user has not consented yet.
    shadowOf(AccountManager.get(app)).addAccount(new Account("taro@example.com", "com.google"));
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    // Without a token for the scope, the token fetch fails and the failure reaches the login
    // callback as UserRecoverableAuthException.
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(new NCMBUser[1]));
    await(() -> calls.size() == 1);
    // drain then shows that no second callback follows the first.
    drain();
    assertEquals("[login UserRecoverableAuthException]", calls.toString());
  }

  /** The device's Google account, which has consented to "oauth2:profile". */
  private void addAccountWithToken() {
    Account account = new Account("taro@example.com", "com.google");
    shadowOf(AccountManager.get(app)).addAccount(account);
    AccountManager.get(app).setAuthToken(account, "oauth2:profile", "token");
  }

  @Test
  public void aSecondInteractiveLoginWhileConnectedLogsInAgain() throws Exception {
    addAccountWithToken();
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    NCMBUser[] user = new NCMBUser[1];
    NCMBUser[] again = new NCMBUser[1];
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(user));
    await(() -> calls.size() == 1);
    // A second no-argument login while the helper is still connected logs the same account in
    // again and returns the same objectId.
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(again));
    await(() -> calls.size() == 2);
    assertEquals("[login ok, login ok]", calls.toString());
    assertEquals(user[0].getObjectId(), again[0].getObjectId());
  }

  @Test
  public void aDeviceWithoutAGoogleAccountGetsAnError() throws Exception {
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    // With no Google account on the device, the login reports GoogleAuthException.
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(new NCMBUser[1]));
    await(() -> calls.size() == 1);
    assertEquals("[login GoogleAuthException]", calls.toString());
  }

  @Test
  public void aSignInCancelledBeforeItsTokenIsFetchedReportsNothing() throws Exception {
    addAccountWithToken();
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    List<Runnable> tasks = new ArrayList<>();
    // AsyncTask work is captured in a list instead of run, so the test decides when each task
    // runs.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(new NCMBUser[1]));
    tasks.remove(0).run(); // connects
    await(() -> !tasks.isEmpty()); // connected: the token task is queued
    // A cancelled result arrives while the token task is still queued, so that task must not
    // report a login.
    NCMBGoogleUtils.onActivityResult(0, Activity.RESULT_CANCELED, null);
    // Running the queued token task and idling the looper gives any callback its chance to fire,
    // yet calls stays empty.
    tasks.remove(0).run();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[]", calls.toString());
  }
}
