/*
 * Drives a Facebook login end to end. The registered provider starts an activity for result, and
 * the test returns a result Intent. The auth data passed to logInAuthenticateEnd is then checked
 * as stored under authData's facebook entry.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class FacebookAuthenticationProviderTest extends MbTestBase {

  @Test
  public void logsInWithTheAuthDataOfTheLoginResult() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FacebookAuthenticationProvider provider = new FacebookAuthenticationProvider(app);
    // logInAuthenticate looks the provider up by its auth type, so it has to be registered first,
    // or an IllegalStateException is thrown.
    NCMBUser.registerAuthenticationProvider(provider);
    provider.setActivity(activity);
    provider.setPermissions(Collections.singletonList("public_profile"));
    NCMBUser[] user = new NCMBUser[1];
    NCMBUser.logInAuthenticate("facebook", new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
      @Override
      public void onSuccess(JSONObject authData) {
        NCMBUser.logInAuthenticateEnd("facebook", authData, loggedIn(user));
      }

      @Override
      public void onCancel() {
        calls.add("cancel");
      }

      @Override
      public void onError(Throwable e) {
        calls.add("error " + e);
      }
    });
    // The request code of the started login activity routes the result back to this provider.
    ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
    // True means the provider handled the result. The next line checks calls without waiting, so
    // the success path and the blocking save run inside this call.
    assertTrue(provider.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent()
        .putExtra("user_id", "fb-1").putExtra("access_token", "fb-token").putExtra("expires", 1700000000000L)));
    assertEquals("[login ok]", calls.toString());
    // The expires extra, in epoch milliseconds, becomes expiration_date as a Date-typed object
    // with an ISO string.
    assertEquals("{\"id\":\"fb-1\",\"access_token\":\"fb-token\","
        + "\"expiration_date\":{\"iso\":\"2023-11-14T22:13:20.000Z\",\"__type\":\"Date\"}}",
        new JSONObject(user[0].getString("authData")).getString("facebook"));
  }
}
