/*
 * Launch screen that prepares shared app state before anything else runs. onCreate turns on
 * Crashlytics collection, installs a fresh CommonAppData on CommonApp and stores the package
 * version name. It then applies preferences, on first run creates directories and copies the
 * database out of assets, and sets up push subscription and CommonDatas. Last, it shows the splash
 * layout and starts a MaintenanceHttp check. The public getters, setters and IF-suffixed wrappers
 * expose the run flag, Actflg, result code and navigation calls through SplashActivityInterface.
 */
package jp.melledex.MelledexApp.hs23gr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.melledex.MelledexApp.CommonDatas;
import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.dto.CommonAppData;
import jp.melledex.MelledexApp.top.view.Actflg;
import jp.melledex.MelledexApp.top.view.MaintenanceHttp;
import jp.melledex.MelledexApp.top.view.SplashActivityInterface;
import jp.melledex.MelledexApp.top.view.SplashCommonLogic;

public class SplashActivity extends Activity implements SplashActivityInterface {
  private SplashCommonLogic commonLogic;
  /**
   * Starts true and is cleared by onBackPressed or setRunFlag; read through getRunFlag.
   */
  private boolean _run = true;

  public CommonApp getCommonApp() {
    return commonApp;
  }

  private CommonApp commonApp;

  private static String DB_NAME = "MelledexApp.sqlite";
  public boolean getRunFlag() { return _run; }
  public void setRunFlag(boolean pData) { _run = pData; }
  public Actflg getActflg() { return actflg;}
  public void setActflg(Actflg pData) { actflg = pData; }
  public void setResultCode(int pData){
    setResult(pData);
  }
  /**
   * Starts as RUNNING and is changed through setActflg.
   */
  private Actflg actflg = Actflg.RUNNING;
  public void finishActivity(){
    finish();
  }
  public void startActivityIF(Intent intent){
    startActivity(intent);
  }
  public void overridePendingTransitionIF(int enterAnim,int exitAnim){
    overridePendingTransition(enterAnim,exitAnim);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //error送信オン
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    commonLogic = new SplashCommonLogic(this,DB_NAME);
    commonApp = ((CommonApp) this.getApplicationContext());
    // A new CommonAppData must be in place before setCommonApp, which writes the version name into
    // it.
    commonApp.setCommonAppData(new CommonAppData());
    setCommonApp();

    commonApp.setDisplayInfo();
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
    commonLogic.setSharedPreferenceSetting(p);

    // firsttime defaults to true when absent; on that run directories are created before the
    // database file is copied out of assets.
    if (p.getBoolean("firsttime", true)) commonLogic.createNeedDirectory();
    if (p.getBoolean("firsttime", true)) commonLogic.moveDBFileFromAssetsToDataDirectory();
    // アプリのバージョンを取得し、データベースのバージョンと比べて、データベースの置き換えを行う。
    commonLogic.setCommonAppAfterMoveDBFile(R.array.sample_middle);
    // pushを受け取るために、subscriptionする。
    commonLogic.setPushSettings(SplashActivity.class);
    CommonDatas.getInstance(this);
    displayView();
  }

    /**
     * Looks up PackageInfo for "jp.melledex.MelledexApp." plus the productdir string resource. If
     * that package is not found, a RuntimeException with a user-facing message ends startup.
     */
    private void setCommonApp(){
      String packageName = "jp.melledex.MelledexApp." + getString(R.string.productdir);
      PackageInfo packageInfo = null;
      try {
          //PackageManager を使って PackageInfo 情報を取得します
          PackageManager pm = getPackageManager();
          packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          Log.e("package error", e.getMessage());
          throw new RuntimeException("存在しないパッケージが指定されています。お手数ですが、サンプルスクールへお問い合わせください。");
      }
      //versionName を取得
      String version = packageInfo.versionName;
      commonApp.getCommonAppData().setVersionName(version);
  }

  private void displayView(){
    setContentView(R.layout.splash);

    // The endpoint is serverurl with "checkerror" appended directly, so serverurl must already end
    // with its own separator.
    String path = new StringBuilder(getString(R.string.serverurl)).append("checkerror").toString();
    MaintenanceHttp http = new MaintenanceHttp(this);
    // Runs the check with the URL and apl_key; MaintenanceHttp receives this activity and can
    // drive it through the interface methods.
    http.execute(path,getString(R.string.apl_key));
  }

  @Override
  public void onDestroy() {
    // Clears the splash image before destruction so the view no longer holds its drawable.
    ImageView splash = (ImageView) this.findViewById(R.id.splash);
    splash.setImageDrawable(null);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Clearing the run flag makes getRunFlag report false after the user leaves with back.
    _run = false;
    finish();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();
    // Consumes the settings item without doing anything else.
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public Activity getActivity(){
    return this;
  }
}
