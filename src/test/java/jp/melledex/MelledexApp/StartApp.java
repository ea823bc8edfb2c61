/*
 * Drives the app to its top screen through AppHost, then dumps the visible view tree to standard
 * output and renders the window's decor view into a PNG file. A dialog is dumped afterwards only
 * if one is still showing.
 */
package jp.melledex.MelledexApp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import jp.melledex.MelledexApp.top.view.AppTopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the app from its launcher activity with the stand-in
 * server, and when the top screen shows, prints what it shows and writes target/top-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws IOException {
    AppTopActivity top = new AppHost().launchToTop();
    View root = top.getWindow().getDecorView();
    System.out.println("== " + top.getClass().getSimpleName() + " ==");
    print(root);
    // The bitmap takes the decor view's laid-out size, so the image covers the whole window, and
    // the NATIVE graphics mode lets draw() put real pixels into it.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/top-screen.png")) {
      // PNG is lossless, so the quality argument of 100 has no effect here.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen written to target/top-screen.png");
    // getLatestDialog can return a dialog that was already dismissed, so isShowing decides whether
    // it is printed.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== dialog ==");
      print(dialog.getWindow().getDecorView());
    }
  }

  private static void print(View view) {
    // Returning before the recursion skips a hidden view together with its whole subtree.
    if (!view.isShown()) return;
    String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
    // A TextView with non-empty text prints its class, id and text, so a labelled Button prints as
    // "Button #id: label". Any other view prints only if it is both clickable and has an id. A
    // plain container prints nothing.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
    } else if (view.isClickable() && !id.isEmpty()) {
      System.out.println(view.getClass().getSimpleName() + id);
    }
    // The walk is depth-first in child order, so the printed lines follow the on-screen layout
    // order.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
