/*
 * Performs one HTTP request in the background and returns the response body parsed as a
 * JSONObject. The request is a POST with a form-encoded body by default; setHttpRequestMethodToGet
 * switches it to GET and has to be called before the task runs. The result is null when the
 * response code is not 200 or an IOException occurs, and a body that is not a JSON object ends in
 * a RuntimeException.
 */
package jp.melledex.MelledexApp.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONApiAccessAsyncTask extends MelledexAsyncTask {

  /**
   * Timeouts in milliseconds: 5 seconds to read, 30 seconds to connect.
   */
  private final int TIMEOUT_READ = 5000;
  private final int TIMEOUT_CONNECT = 30000;

  // はじめはPOSTRequestで実行
  private String httpRequestMethod = "POST";

  // GETRequestを設定
  public void setHttpRequestMethodToGet() {
    httpRequestMethod = "GET";
  }

  // Requestを送りレスポンスを取得して返す
  @Override
  protected JSONObject doInBackground(String... urlandparameter) {

    // Argument 0 is the URL; argument 1, the form body, is read only for POST, so a GET call may
    // pass just the URL.
    final String urlstring = urlandparameter[0];

    final StringBuilder builder = new StringBuilder();
    JSONObject apiresultdata = null;
    InputStream input = null;
    HttpURLConnection urlConnection = null;
    // 実行
    try {
      URL url = new URL(urlstring);

      urlConnection = (HttpURLConnection)url.openConnection();
      urlConnection.setReadTimeout(TIMEOUT_READ);
      urlConnection.setConnectTimeout(TIMEOUT_CONNECT);

      urlConnection.setRequestMethod(httpRequestMethod);

      // POSTRequestにする場合にのみ必要
      if (httpRequestMethod.equals("POST")) {
        final String parameterstring = urlandparameter[1];

        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("Content-Length", String.valueOf(parameterstring.length()));

        // リクエストBodyに書き込み。最後にflush&close。
        final PrintStream outputstream = new PrintStream(urlConnection.getOutputStream(), true, "UTF-8");
        outputstream.print(parameterstring);
        outputstream.close();
        outputstream.flush();
      }

      // Only a 200 response has its body read; any other code leaves apiresultdata null.
      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        // レスポンスが得られたらストリームを取得
        input = urlConnection.getInputStream();
        // レスポンスのbodyにあるJSONを取得
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        String line;
        // readLine drops line breaks, so the lines are joined without separators before parsing.
        while (null != (line = reader.readLine())) {
          builder.append(line);
        }

        reader.close();
        apiresultdata = new JSONObject(builder.toString());
      }

    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("解析できない JSON を取得しました。");
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs on success and on failure, closing the response stream and releasing the connection.
      try {
        if (input != null) {
          input.close();
        }
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return apiresultdata;
  }
}
