/*
 * Fetches text from the URL given as the first argument on a background thread and returns the
 * response lines joined into one string. The class is abstract, so a subclass of it handles the
 * result.
 */
package jp.melledex.MelledexApp.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class StringApiAccessAsyncTask extends GetStringAsyncTask{

    /**
     * 指定の URL から文字列を読み込む
     * @param urls  処理対象の Uri
     * @return 読み込んだ文字列
     */
    @Override
    protected String doInBackground(String... urls) {
        // This stays null if an IOException occurs before the whole body is read, so the task
        // yields null rather than a partial string.
        String resultJson = null;
        BufferedReader bufferedReader = null;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            // 指定の uri に接続
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 接続部分のみの BufferedReader を取得
            bufferedReader = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
            // 読み込んだファイルの文字列をループで実行
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                // readLine strips line terminators, so a body with the lines "a" and "b" comes
                // back as "ab".
                stringBuffer.append(line);
            }
            resultJson = stringBuffer.toString();

        } catch (MalformedURLException me) {
            me.printStackTrace();
            // A URL string that cannot be parsed surfaces as an unchecked exception on the
            // background thread instead of as a null result.
            throw new RuntimeException("解析できない URL と通信しています。");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether reading finished or failed; a close
            // failure is only logged and does not change the return value.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultJson;
    }
}
