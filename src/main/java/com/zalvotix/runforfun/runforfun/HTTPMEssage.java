package com.zalvotix.runforfun.runforfun;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one finish time to the race-results server as the form fields email, password and time.
 */
public class HTTPMEssage {

    String url, email, password, time;

    public HTTPMEssage(String url, String email, String password, String time) {
        this.url = url;
        this.email = email;
        this.password = password;
        this.time = time;
    }

    /**
     * Returns the reply's body, or "" when the server can't be reached or answers with an HTTP
     * error, so that MainActivity shows "Unable to send data".
     */
    public String Send() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String form = "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&time=" + URLEncoder.encode(time, "UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();

            // getInputStream throws on an HTTP error status.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            return body.toString("UTF-8");
        } catch (Exception err) {
            return "";
        }
    }
}
