/*
 * Reads the text at the URL given as argument 0 and returns it parsed as a JSONObject. A malformed
 * URL or a read error yields null. Text that is not a JSON object ends in a RuntimeException. No
 * timeouts or request settings are applied, only a plain openConnection.
 */
package jp.melledex.MelledexApp.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONFileAccessAsyncTask extends MelledexAsyncTask {

  // JSONのファイルを読み込んでJSONを取得して返す
  @Override
  protected JSONObject doInBackground(String... urlstring) {

    final StringBuffer builder = new StringBuffer();
    JSONObject result = null;
    BufferedReader reader = null;
    URL url;

    try {
      url = new URL(urlstring[0]);
      reader = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));

      String line;
      // Lines are appended without their line breaks before parsing.
      while (null != (line = reader.readLine())) {
        builder.append(line);
      }
      result = new JSONObject(builder.toString());

    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
      // Parse failures are rethrown as unchecked, unlike URL and read errors, which only lead to a
      // null result.
      throw new RuntimeException("解析できない JSON を取得しました。");
    } finally {
      // The reader is closed whether the read succeeded or not.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }
}
