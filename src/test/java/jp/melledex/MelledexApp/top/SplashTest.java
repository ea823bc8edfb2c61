package jp.melledex.MelledexApp.top;

import static org.junit.Assert.assertTrue;

import jp.melledex.MelledexApp.AppHost;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
  @Test
  public void launchReachesTopScreen() {
    AppHost host = new AppHost().launch();
    AppTopActivity top = host.waitForTop(AppTopActivity.class);
    assertTrue(top.findViewById(jp.melledex.MelledexApp.common.R.id.btn_exercise).isShown());
  }
}
