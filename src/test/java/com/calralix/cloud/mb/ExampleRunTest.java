/*
 * Runs one end-to-end scenario. A file is saved, read back by name, given a public-read ACL, found
 * by query and deleted. Then a Google login is made with a token placed in the shadow
 * AccountManager.
 */
package com.calralix.cloud.mb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's example, against the stand-in backend that MbTestBase starts with
 * NCMB.initialize(context, "app-key", "client-key", backend.url()).
 */
public class ExampleRunTest extends MbTestBase {

  @Test
  public void example() throws Exception {
    NCMBFile file = new NCMBFile("hello.txt", "Hello".getBytes(UTF_8));
    file.save();
    // A new NCMBFile built from only a name fetches the stored bytes from the backend.
    assertEquals("Hello", new String(new NCMBFile("hello.txt").getData(), UTF_8));

    NCMBACL acl = new NCMBACL();
    acl.setReadAccess("*", true);
    file.setACL(acl);
    file.save();
    NCMBFile found = NCMBFile.getQuery().whereEqualTo("fileName", "hello.txt").getFirst();
    // The ACL is stored as a JSON object whose "*" entry has read set to true.
    assertEquals("{\"*\":{\"read\":true}}", found.getString("acl"));

    file.delete();
    // getFirst returns null when nothing matches, which confirms the delete.
    assertNull(NCMBFile.getQuery().whereEqualTo("fileName", "hello.txt").getFirst());

    // The device's Google account and the token it holds for the profile scope.
    Account account = new Account("taro@example.com", "com.google");
    AccountManager accounts = AccountManager.get(app);
    shadowOf(accounts).addAccount(account);
    accounts.setAuthToken(account, "oauth2:profile", "google-token");
    NCMBGoogleUtils.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    NCMBUser[] user = new NCMBUser[1];
    NCMBGoogleUtils.loginWithGoogleAccount(loggedIn(user));
    // The login reports asynchronously, so the main looper is idled until the callback has
    // recorded a call.
    await(() -> !calls.isEmpty());
    assertEquals("[login ok]", calls.toString());
    assertTrue(NCMBGoogleUtils.isLinked(user[0]));
  }
}
