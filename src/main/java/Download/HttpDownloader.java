/*
 * Fetches a page body as a string over HTTP GET, either with Apache HttpClient decoding as UTF-8
 * (downLoad) or with HttpURLConnection (httpDownload). Both report failure by returning an empty
 * or partial string instead of throwing, so callers retry until the text is non-empty.
 */
package Download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpDownloader {
    public static String downLoad(String url) {
        /* 1.建立HttpClient */
        HttpClient httpClient = new DefaultHttpClient();//建立一个默认配置的客户端
        /* 2.建立一个GET模式的HTTP请求 */
        HttpGet httpGet = new HttpGet(url);
        String content = "";
        try {
            /* 3. 执行GET请求，并返回HTTP响应 */
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Any status other than 200 leaves content empty, which the callers treat the same as
            // a network failure.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                /* 4.读取HTTP响应中的内容 */
                content = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each call builds its own client and releases that client's connections here, whether
            // the request succeeded or not.
            httpClient.getConnectionManager().shutdown();
        }
        return content;
    }

    public String httpDownload(String path) {
        URL url;
        StringBuffer temp = new StringBuffer();
        BufferedReader reader = null;
        try {
            url = new URL(path);
            HttpURLConnection urlConn = (HttpURLConnection) url
                    .openConnection();
            reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String line = "";
            // readLine drops line breaks, so the lines are joined with nothing between them, and
            // the stream is decoded with the platform's default charset. On an exception the text
            // read so far is returned.
            while ((line = reader.readLine()) != null) {
                temp.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return temp.toString();
    }
}
