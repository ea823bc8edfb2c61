/*
 * Static helpers for an Android app: joining paths, comparing and formatting date strings,
 * checking connectivity, unpacking a zip into a directory, decoding and scaling bitmaps, copying
 * assets, building dialogs, swapping fragments, tracking progress dialogs and resolving app
 * storage directories. copyExerciseZip writes its asset into the directory from getAppTempDir, and
 * extract unpacks an archive after checking every entry path with resolveZipEntry. copyDataBase
 * consults checkDataBaseExists first, and both use the app's private files directory. The one
 * piece of shared state is progressBars, which both showProgress overload sets fill and only
 * closeAllProgressDialog empties.
 */
package jp.melledex.MelledexApp.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.top.view.AppTopActivity;

/**
 * Every member is static and progressBars is the only field, so every other method depends only on
 * its arguments and the Context it is given.
 */
public class Utils {

    /**
     * Read by the showProgress overloads: HORIZONTAL gives a horizontal bar dialog, and any other
     * value gives a spinner.
     */
    public enum ProgressType {
        DEFAULT_SPINNER,
        HORIZONTAL
    }

    /**
     * Every dialog made by showProgress is recorded here so that closeAllProgressDialog can
     * dismiss it. closeAllProgressDialog also empties the list.
     */
    public static ArrayList<ProgressDialog> progressBars = new ArrayList<>();

    /**
     * Joins with one slash between the parts unless parent already ends in one: ("a", "b") and
     * ("a/", "b") both give "a/b", and an empty child gives "a/", which extract uses for its base
     * path. A null parent yields "" whatever the child is. trim affects only the test, so "a/ "
     * plus "b" gives "a/ b".
     */
    public static String appendingPathString(String parent, String child) {
        if (parent != null) {
            return parent.trim().endsWith("/") ? new StringBuilder(parent).append(child).toString() :  new StringBuilder(parent).append("/").append(child).toString();
        }
        return "";
    }

    // upd > prev: 1     upd = prev:0   upd < prev:-1
    public static int compareLastUpdate(String updTime, String prevTime) {
        // Both arguments must be non-null. The checks run in this order, so an empty updTime
        // counts as newer even when prevTime is also empty, and only then does an empty prevTime
        // give 0.
        if (updTime.isEmpty()) {
            return 1;
        }
        if (prevTime.isEmpty()) {
            return 0;
        }
        try {
            // Both strings must follow this pattern; Date.compareTo then yields -1, 0 or 1,
            // matching the legend above, and an unparseable value falls through to 0 as if the
            // times were equal.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date utime = sdf.parse(updTime);
            Date ptime = sdf.parse(prevTime);
            return utime.compareTo(ptime);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean getNetworkStatus(Context context, boolean toastFlag) {
        return getNetworkStatus(context, toastFlag, 0);
    }

    /**
     * Reports connected only when an active network exists, is available and is connected or
     * connecting. When it is not and toastFlag is set, messageId is shown as a long toast; the
     * two-argument overload passes 0 as that id.
     */
    public static boolean getNetworkStatus(Context context, boolean toastFlag, int messageId) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = false;
        if (info == null || !info.isAvailable() || !info.isConnectedOrConnecting()) {
            connected = false;
        } else {
            connected = true;
        }

        if (!connected && toastFlag) {
            toastMessage(context, messageId);
        }
        return connected;
    }

    public static void toastMessage(Context ctx, int messageId) {
        Toast.makeText(ctx, messageId, Toast.LENGTH_LONG).show();
    }


    /**
     * Unpacks every entry of the zip at zipSrc under dest and returns true only when all were
     * written. Any IOException, including the one resolveZipEntry throws for an entry that would
     * land outside dest, stops the loop and returns false; files written before that point stay on
     * disk.
     */
    public static boolean extract(Context context, String zipSrc, String dest) {
        ZipFile zipFile = null;
        BufferedOutputStream dstOutStream = null;
        try {
            int size;
            byte[] buffer = new byte[1024];

            zipFile = new ZipFile(zipSrc);
            // appendingPathString adds a trailing slash, and getCanonicalPath resolves "..",
            // symlinks and that slash away, giving the base that each entry path is checked
            // against.
            String basePath = new File(appendingPathString(dest, "")).getCanonicalPath();

            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    // Directory entries are made one level at a time with mkdir; file entries
                    // below create any missing parent chain with mkdirs.
                    File f = resolveZipEntry(basePath, dest, entry.getName());
                    f.mkdir();
                } else {
                    File newFile = resolveZipEntry(basePath, dest, entry.getName());
                    File parent = newFile.getParentFile();
                    if (parent == null || !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Each file entry opens its own output stream and overwrites any existing file
                    // at that path.
                    dstOutStream = new BufferedOutputStream(new FileOutputStream(newFile));
                    InputStream inStream = zipFile.getInputStream(entry);
                    // read returns -1 only at the end of the entry, so the loop copies until then
                    // in chunks of at most 1024 bytes.
                    while ((size = inStream.read(buffer)) >= 0) {
                        dstOutStream.write(buffer, 0, size);
                    }
                    inStream.close();
                    dstOutStream.close();
                }
            }

            zipFile.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes whatever the failing iteration left open; on success these streams were
            // already closed above.
            try {
                if (dstOutStream != null) {
                    dstOutStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached only after one of the catches, that is after an IOException from any step.
        return false;

    }

    /**
     * Resolves entryName under dest and rejects it unless its canonical path is the base itself or
     * lies below it. The separator-terminated prefix keeps sibling directories out: with base
     * /x/out, an entry resolving to /x/output fails because it starts with "/x/out" but not
     * "/x/out/". A name like "../a" resolves to /x/a and is rejected the same way.
     */
    private static File resolveZipEntry(String basePath, String dest, String entryName) throws IOException {
        File target = new File(appendingPathString(dest, entryName));
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * The input must be "yyyy-MM-dd"; any other input is returned as it is. The output uses the
     * given SimpleDateFormat pattern with the Japanese locale.
     */
    public static String convertDateFormat(String datestr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        Date d = null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over into the next year instead of making this return the input.
            d = sdf.parse(datestr);
        } catch (ParseException p) {
            return datestr;
        }
        String dateformat = new SimpleDateFormat(format, Locale.JAPAN).format(d);

        return dateformat;
    }

    /**
     * Today's date as yyyy-MM-dd in the default locale and time zone, the same shape
     * convertDateFormat accepts as input.
     */
    public static String getDateNow() {
        Calendar rightNow = Calendar.getInstance();
        return new SimpleDateFormat("yyyy-MM-dd").format(rightNow.getTime());
    }

    /**
     * Strips leading and trailing characters up to and including the ASCII space, which covers
     * control characters, plus the ideographic space U+3000. st counts removed leading characters
     * and len shrinks past trailing ones. A string made only of such characters ends with st equal
     * to len and gives "", and the same instance is returned when nothing is trimmed. s must not
     * be null.
     */
    public static String trimSpace(String s) {    //半角全角トリム
        char c[] = s.toCharArray();
        int len = c.length;
        int st = 0;
        int off = 0;

        while (st < len && (c[st + off] <= ' ' || c[st + off] == 0x3000)) {
            st++;
        }

        while (st < len && (c[len - 1 + off] <= ' ' || c[len - 1 + off] == 0x3000)) {
            len--;
        }

        return ((st > 0) || (len < c.length)) ? s.substring(st, len) : s;
    }


    /**
     * Only logs; nothing is returned or stored. The diagonal in inches comes from the pixel sizes
     * divided by their densities: 1080 x 1920 at 400 dpi gives 2.7 and 4.8 inches, a diagonal of
     * about 5.51, logged as smartphone; above 6 inches it logs tablet.
     */
    public static void getDisplayInfo(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;

        float iw = w / xdpi;
        float ih = h / ydpi;
        double inch = Math.sqrt(iw * iw + ih * ih);

        Log.d("inch", String.valueOf(inch));

        if (6 < inch) {
            Log.d("display", "tablet");

        } else {
            Log.d("display", "smartphone");
        }

    }

    /**
     * Divides by the display density and adds 0.5 before truncation, which rounds positive values
     * half up: 100 px at density 2.625 is 38.1 and gives 38.
     */
    public static int pixelToDp(Context context, float px) {
        //　Get resource
        final Resources resources = context.getResources();
        //　Get metrics
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Convert to dp
        int dp = (int) (px / metrics.density + 0.5f);
        return dp;

    }

    /**
     * Inverse of pixelToDp with the same rounding: 16 dp at density 2.625 is exactly 42 and stays
     * 42, while 10 dp is 26.25, plus 0.5, truncated to 26.
     */
    public static int dpToPixel(Context context, float dp) {
        //　Get resource
        final Resources resources = context.getResources();
        //　Get metrics
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Convert to pixel
        int pixel = (int) (dp * metrics.density + 0.5f);
        return pixel;
    }

    /**
     * Width in pixels of the default display as reported by Display.getMetrics, with no density
     * conversion.
     */
    public static int getScreenWidth(Context context) {
        Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);

        int dispWidth = metrics.widthPixels;

        return dispWidth;
    }

    /**
     * The bounds pass fills outWidth and outHeight, and ratio = size / outWidth picks one of three
     * scaling bands below. Neither decode sets a sample size, so the second pass holds the full
     * image in memory before scaling. With isheadlocation set, the two lower bands return that
     * decode unscaled; the enlarging band ignores the flag.
     */
    public static Bitmap getBitmapFromFile(String bitmapfile, int size, int adjustlevel, boolean isheadlocation) {

        Bitmap bmp = null;

        // BitmapFactory.Optionsを生成
        BitmapFactory.Options options = new BitmapFactory.Options();

        // RGB 8bitずつ駆動のARGB8888より画質は多少落ちるがより色数の少ない(フルカラーの半分)RGB565を利用する
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Purgable(未使用のメモリを自動的に開放)
        options.inPurgeable = true;

        // このオプションをtrueにして、まずはbounds(画像の基準)を取得し、縮小率(読み込むサイズ)を計算する
        options.inJustDecodeBounds = true;

        // 画像読み込み (まずbitmapはnullを返すが、オプションにセットされた画像Boundsが取得できる)
        bmp = BitmapFactory.decodeFile(bitmapfile, options);

        // Bound取得後は、false(画像の読み込み可能)にする
        options.inJustDecodeBounds = false;

        // 縮小率を計算( ここでは、画面の大きさに合うように自動調整)
        float ratio = (float) size / (float) options.outWidth;
        // Below 0.9 the source is wider than size. It is scaled by size/outWidth: 1440 wide with
        // size 1080 gives 0.75.
        if (ratio < 0.9f) {
            Bitmap tmpbmp = BitmapFactory.decodeFile(bitmapfile, options);
            if (isheadlocation) {
                return tmpbmp;
            } else {
                // Scales both axes by size / outWidth, so the result is about size pixels wide and
                // keeps the aspect ratio.
                float wscale = (float) size / (float) options.outWidth;
                float hscale = wscale;
                Matrix matrix = new Matrix();
                matrix.postScale(wscale, hscale);
                bmp = Bitmap.createBitmap(tmpbmp, 0, 0, options.outWidth, options.outHeight, matrix, true);
                tmpbmp.recycle();
            }


        } else if (ratio < 1.35f) {
            Bitmap tmpbmp = BitmapFactory.decodeFile(bitmapfile, options);
            if (isheadlocation) {
                return tmpbmp;
            } else {
                float wscale = 0.75f;

                float hscale = wscale;

                Matrix matrix = new Matrix();
                matrix.postScale(wscale, hscale);
                bmp = Bitmap.createBitmap(tmpbmp, 0, 0, options.outWidth, options.outHeight, matrix, true);
                tmpbmp.recycle();
            }
        } else {
            //拡大率(BMPの大きさを変える)
            Bitmap tmpbmp = BitmapFactory.decodeFile(bitmapfile, options);

            // From 1.35 up the image is enlarged by ratio, capped at 1.5: 600 wide with size 1080
            // gives 1.8, cut to 1.5, so the result is 900 wide.
            if (ratio > 1.5f) {
                ratio = 1.5f;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            bmp = Bitmap.createBitmap(tmpbmp, 0, 0, options.outWidth, options.outHeight, matrix, true);
            // recycle frees the intermediate decode once the scaled copy exists; createBitmap may
            // hand back its source only when no transformation is needed, and none of the scales
            // used in this method is 1.
            tmpbmp.recycle();
        }


        return bmp;
    }

    /**
     * Enlarges by a fixed 1.5 only when size is more than 1.5 times the source width; otherwise it
     * returns an unscaled mutable RGB_565 copy, so it never shrinks. The source bitmap is not
     * recycled in either case.
     */
    private static Bitmap resizeBitmapToWidth(Bitmap bmpsrc, int size) {

        int orgw = bmpsrc.getWidth();
        int orgh = bmpsrc.getHeight();
        float ratio = (float) size / (float) orgw;
        Bitmap tmpbmp = null;
        if (ratio <= 1.5f) {
            //そのまんま　非合成で変換
            tmpbmp = bmpsrc.copy(Bitmap.Config.RGB_565, true);

        } else {
            float wscale = 1.5f;
            float hscale = wscale;

            Matrix matrix = new Matrix();
            matrix.postScale(wscale, hscale);
            tmpbmp = Bitmap.createBitmap(bmpsrc, 0, 0, orgw, orgh, matrix, true);

        }
        return tmpbmp;
    }

    /**
     * Decodes the resource in RGB_565 at its full size after the resource system's density
     * scaling; no bounds pass or size limit is applied.
     */
    public static Bitmap getBitmapFromResource(Context context, int resourceId) {

        Bitmap bmp = null;
        Resources res = context.getResources();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bmp = BitmapFactory.decodeResource(res, resourceId, options);

        return bmp;
    }

    /**
     * Puts the bundled exercise.zip into the temp directory, where extract can unpack it.
     */
    public static void copyExerciseZip(Context context) throws IOException {
        String filename = "exercise.zip";
        copyFile(context, filename);//内部「assets」を外部 files/data/temp/にコピー
    }

    /**
     * Copies the asset of that name to the same name under getAppTempDir, replacing any existing
     * file. getAppTempDir's getExternalFilesDir call creates the directory first, so the
     * FileOutputStream has a parent to write into.
     */
    public static void copyFile(Context context, String filename) throws IOException {

        AssetManager am = context.getAssets();
        InputStream is = am.open(filename);
        File outfile = new File(appendingPathString(getAppTempDir(context), filename));
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outfile));

        int bufferSize = 1024;
        int length = 0;
        byte[] buffer = new byte[bufferSize];

        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        is.close();
    }

    /**
     * Copies the asset named name into the app's private files directory under the same name, but
     * only when checkDataBaseExists does not already find an openable database there. A file that
     * exists but cannot be opened as SQLite is overwritten, while one that opens is kept as it is
     * on every later call.
     */
    public static void copyDataBase(Context context, String name) throws IOException {
        if (checkDataBaseExists(context,name)) {
            return;
        }

        AssetManager am = context.getAssets();
        InputStream is = am.open(name);
        // MODE_PRIVATE truncates an existing file; this is the same directory that
        // getFileStreamPath reads in checkDataBaseExists.
        OutputStream outs = context.openFileOutput(name, Context.MODE_PRIVATE);

        int bufferSize = 1024;
        int length = 0;
        byte[] buffer = new byte[bufferSize];

        while ((length = is.read(buffer)) > 0) {
            outs.write(buffer, 0, length);
        }
        outs.flush();
        outs.close();
        is.close();

    }


    /**
     * True only when the file exists in the private files directory and SQLiteDatabase opens it
     * read-only; a missing file or an SQLiteException gives false. The handle is closed before
     * returning, so the result tells only whether it could be opened.
     */
    public static boolean checkDataBaseExists( Context context,String name) {
        SQLiteDatabase db = null;

        try {
            File targetFile = context.getFileStreamPath(name);
            if (!targetFile.exists()) {
                return false;
            }

            db = SQLiteDatabase.openDatabase(
                    targetFile.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }

        if (db != null) {
            db.close();
        }

        return db != null ? true : false;
    }

    //アラートダイアログ
    public static void showOKDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(
                "OK",
                listener);


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //アラートダイアログ　登録ダイアログ
    public static void showRegDialog(Activity activity, String title, String message, String postitle, String negtitle, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setNegativeButton(
                negtitle,
                (dialog, which) -> dialog.dismiss());

        builder.setPositiveButton(
                postitle,
                listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog targets fragment with request code type so its result can be routed back there,
     * and fragment must be attached for requireFragmentManager. Title, message and type travel as
     * fragment arguments, which survive re-creation. The activity overload uses the activity's
     * manager instead; both use tag "AlertDialog".
     */
    public static void showAlertDialog(Fragment fragment, String message, String title, int type) {

        AlertDialogFragment alertDialogFragment = showAlertDialogCommonLogic(title, message, type);
        alertDialogFragment.setTargetFragment(fragment, type);
        alertDialogFragment.show(fragment.requireFragmentManager(),
                "AlertDialog");
    }

    public static void showAlertDialog(FragmentActivity activity, String message, String title, int type) {

        AlertDialogFragment alertDialogFragment = showAlertDialogCommonLogic(title, message, type);
        alertDialogFragment.show(activity.getSupportFragmentManager(),
                "AlertDialog");
    }

    /**
     * Tag must not be null; this form pushes the transaction with a null back-stack name.
     */
    public static void switchFragment(FragmentActivity activity, Fragment fragment, int id, String Tag) {
        switchFragment(activity, fragment, id, Tag, null);
    }

    /**
     * An empty Tag replaces the container content without a tag; any other value is set so
     * findFragmentByTag can find it. Every call adds to the back stack, so Back undoes the swap,
     * and commit schedules the transaction rather than running it at once.
     */
    public static void switchFragment(FragmentActivity activity, Fragment fragment, int id, String Tag, String BackStackName) {

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (Tag == "" || Tag.equals("")) {
            transaction.replace(id, fragment);
        } else {
            //Tag ｵﾘｼﾞﾅﾙ
            transaction.replace(id, fragment, Tag);
        }
        transaction.addToBackStack(BackStackName);
        transaction.commit();
    }

    public static void addFragment(FragmentActivity activity, Fragment fragment, int id, String Tag) {
        addFragment(activity, fragment, id, Tag, null);
    }

    /**
     * Same as switchFragment, except that fragment is added on top of what the container holds, so
     * the earlier fragment stays in it.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, int id, String Tag, String BackStackName) {

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (Tag == "" || Tag.equals("")) {
            transaction.add(id, fragment);
        } else {
            transaction.add(id, fragment, Tag);
        }
        transaction.addToBackStack(BackStackName);
        transaction.commit();
    }

    public static ProgressDialog showProgress(FragmentActivity activity, String message) {

        return showProgress(activity, message, ProgressType.DEFAULT_SPINNER);
    }

    /**
     * Returns null without showing anything when the activity is finishing, so callers must handle
     * null; closeProgress already ignores it. Shown dialogs are non-cancelable and stay recorded
     * in progressBars until closeAllProgressDialog clears it.
     */
    public static ProgressDialog showProgress(FragmentActivity activity, String message, ProgressType type) {
        if (activity.isFinishing()) {
            return null;
        }
        int style = type.equals(ProgressType.HORIZONTAL) ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER;
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(false);// 進捗ダイアログ表示中はバックキーでキャンセルできない。
        progressDialog.setIndeterminate(false);// プログレスの桁数表示をする
        progressDialog.show();

        progressBars.add(progressDialog);
        return progressDialog;
    }

    public static void closeProgress(ProgressDialog pdialog) {
        closeProgress(pdialog, false);
    }

    /**
     * A null dialog is ignored. With modifyflag false the dialog is dismissed unconditionally;
     * with true it is dismissed only while isShowing reports true. Neither path removes it from
     * progressBars, so closeAllProgressDialog dismisses it again later.
     */
    public static void closeProgress(ProgressDialog pdialog, boolean modifyflag) {

        if (!modifyflag && pdialog != null) {
            pdialog.dismiss();

        } else if (modifyflag && pdialog != null) {
            if (pdialog.isShowing()) {
                pdialog.dismiss();
            }
        }

    }

    //番号取得
    public static int getVersionCodeNumber(String verstr) {
        //size 1 or 2 ? 3 とはかぎらん
        int vernum = 0;
        // Only strings with exactly three dot-separated parts are encoded, as major*10000 +
        // minor*100 + patch: "1.0.3" gives 10003 and "2.15.7" gives 21507. Null, empty, dotless,
        // two-part or four-part strings give 0, and a part that is not an integer throws
        // NumberFormatException. Minor and patch must stay below 100 for results to order like
        // versions; "1.100.0" and "2.0.0" both give 20000.
        if (verstr != null && !verstr.equals("") && verstr.indexOf(".") >= 0) {

            // 1.0.3

            String[] vercodes = verstr.split("\\.", 0);

            if (vercodes.length == 3) {
                vernum = Integer.parseInt(vercodes[0]) * 10000 + Integer.parseInt(vercodes[1]) * 100 + Integer.parseInt(vercodes[2]);
            }
        }

        return vernum;

    }

    /**
     * Shows a non-cancelable yes/no dialog with message in the layout's tvMessage; each button
     * dismisses the dialog and then calls the matching listener method. The first occurrence of
     * spanstr in message becomes a link that dismisses and calls onTextSpanClicked; if spanstr
     * does not occur, the message stays plain.
     */
    public static void showRegDialog(Activity activity, String message, String spanstr, CustomDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_text_dialog_layout, null);

        AlertDialog dialog = builder.setView(view).
                setNegativeButton("いいえ",
                        new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                listener.onNegativeClicked();
                            }
                        })
                .setPositiveButton("はい",
                        new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                listener.onPositiveClicked();
                            }
                        })
                .setCancelable(false)
                .create();

        // The dialog is created before the span so the span's click handler can capture it;
        // LinkMovementMethod is what lets the TextView deliver taps to a ClickableSpan.
        TextView tv = (TextView) view.findViewById(R.id.tvMessage);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast below needs.
        tv.setText(message, TextView.BufferType.SPANNABLE);

        Spannable spn = (Spannable) tv.getText();

        int idx = message.indexOf(spanstr);

        if (idx != -1) {
            // The span runs from idx up to endidx exclusive: message "see terms" with spanstr
            // "terms" gives 4 to 9.
            int endidx = idx + spanstr.length();

            ClickableSpan clickspan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    dialog.dismiss();

                    listener.onTextSpanClicked();
                }
            };

            spn.setSpan(clickspan, idx, endidx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        dialog.show();

    }

    /**
     * Packages title, message and type under those keys into a new AlertDialogFragment's
     * arguments; showing it is left to the callers.
     */
    private static AlertDialogFragment showAlertDialogCommonLogic(String title, String message, int type) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("type", type);
        alertDialogFragment.setArguments(args);

        return alertDialogFragment;
    }

    public static ProgressDialog showProgress(Activity activity, String message) {

        return showProgress(activity, message, ProgressType.DEFAULT_SPINNER);
    }

    public static ProgressDialog showProgress(Activity activity, String message, ProgressType type) {
        if (activity.isFinishing()) {
            return null;
        }
        int style = type.equals(ProgressType.HORIZONTAL) ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER;
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(false);// 進捗ダイアログ表示中はバックキーでキャンセルできない。
        progressDialog.setIndeterminate(false);// プログレスの桁数表示をする
        progressDialog.show();

        progressBars.add(progressDialog);
        return progressDialog;
    }

    /**
     * Dismisses every recorded dialog, including ones already closed, and empties the list.
     */
    public static void closeAllProgressDialog() {
        if (progressBars != null) {
            for (ProgressDialog progress : progressBars) {
                if (progress != null) {
                    progress.dismiss();
                }
            }
            // Clearing after the loop drops the references, so the next call does not dismiss
            // these dialogs again.
            progressBars.clear();
        }
    }

    /**
     * Returns to AppTopActivity: CLEAR_TOP finishes the activities above an existing instance, and
     * SINGLE_TOP hands that instance the intent through onNewIntent instead of re-creating it. The
     * boolean extra named extraName is set to true for it to read, and the current activity then
     * finishes after any shared-element transition.
     */
    public static void gotoTopWith(Activity activity, String extraName) {
        Intent intent = new Intent(activity, AppTopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(extraName, true);
        activity.startActivity(intent);
        ActivityCompat.finishAfterTransition(activity);
    }

    /**
     * Joins the serverurl and productdir string resources with appendingPathString, so a single
     * slash separates them unless serverurl already ends with one.
     */
    public static String getProductUrl(Context context) {
        String url = appendingPathString(context.getString(R.string.serverurl), context.getString(R.string.productdir));
        return url;
    }

    /**
     * Absolute path of the app-specific external "data" directory, which getExternalFilesDir
     * creates if missing; the temp, exercise and slide getters below return subdirectories of it.
     */
    public static String getAppDataDir(Context context) {
        File file = context.getExternalFilesDir("data");
        return file.getAbsolutePath();
    }

    public static String getAppTempDir(Context context) {
        File file = context.getExternalFilesDir("data/temp");
        return file.getAbsolutePath();
    }

    public static String getExerciseDir(Context context) {
        File file = context.getExternalFilesDir("data/exercise");
        return file.getAbsolutePath();
    }

    public static String getSlideDir(Context context) {
        File file = context.getExternalFilesDir("data/slide");
        return file.getAbsolutePath();
    }

    /**
     * Always request code 0, so intents that match under Intent.filterEquals share one
     * PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
     * FLAG_IMMUTABLE is added from API 23, where the flag exists.
     */
    public static PendingIntent getNotificationPendingIntent(Context activity, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Reads versionCode from this app's own PackageInfo; it stays 0 only if the lookup throws
     * NameNotFoundException.
     */
    public static int getAppVersionCode(Context context) {

        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
