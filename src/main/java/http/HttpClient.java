/*
 * Sends one HTTP request per call to request using HttpURLConnection, shaped by the fields set
 * beforehand: timeout, redirect handling, method override, extra headers and an optional checksum
 * header. With no body it sends GET; with a body it sends POST, or the configured method, and
 * writes the first body as UTF-8. After the server answers, the status code, Content-Length and
 * MD5-CheckSum response headers are stored in fields that the getters return, and each call
 * overwrites them.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class HttpClient {

    /**
     * Stays 0 until request has received a response.
     */
    public int responseCode;

    public String method;
    /**
     * In milliseconds and used for both the connect and the read timeout, so the default allows 10
     * seconds for each.
     */
    public int timeout = 10000;
    public boolean followRedirects = false;
    public Map<String, String> headers = new HashMap<>();

    /**
     * Both are filled from response headers by request and are null when the server leaves the
     * header out.
     */
    public String contentLength, responseChecksum;

    public String requestChecksum;

    public SSLContext sslContext;


    public HttpClient(){
    }

    /**
     * The value given here is sent as the MD5-CheckSum request header on every request made with
     * this instance.
     */
    public HttpClient(String requestChecksum){

        this.requestChecksum = requestChecksum;
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public String getContentLength(){
        return  contentLength;
    }

    public String getResponseChecksum(){
        return responseChecksum;
    }

    /**
     * Only bodies[0] is written; further bodies are ignored. The caller owns the returned stream
     * and must close it.
     */
    public InputStream request(String url, String... bodies) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setConnectTimeout(this.timeout);
        connection.setReadTimeout(this.timeout);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);


        // Redirects are followed only when followRedirects is set; otherwise a 3xx response reaches the caller as is.
        connection.setInstanceFollowRedirects(this.followRedirects);

        if (this.requestChecksum != null) {
            connection.addRequestProperty("MD5-CheckSum",this.requestChecksum);
        }

        // The fixed headers are set before the custom ones, so an entry in headers with the same
        // key replaces them because setRequestProperty overwrites.
        connection.setRequestProperty("Content-type", "text/xml");
        connection.setRequestProperty("device","2");

        if (this.headers != null && !this.headers.isEmpty()) {
            for (String key : this.headers.keySet()){
                connection.setRequestProperty(key, this.headers.get(key));
            }
        }

        // method only takes effect when a body is passed; without one the request stays GET even
        // if method is set.
        if(bodies.length != 0) {
            connection.setRequestMethod("POST");

            if (this.method != null) {
                connection.setRequestMethod(this.method);
            }

            connection.addRequestProperty("Version", "2.0");
            connection.addRequestProperty("Ralrelix-API-Version", "2.1");


            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            connection.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
            writer.write(bodies[0]);
            writer.flush();
            writer.close();
        }

        // The code and headers are saved before getInputStream, which throws IOException for error
        // statuses such as 404, so getResponseCode still reports the status after that exception.
        responseCode  = connection.getResponseCode();
        contentLength = connection.getHeaderField("Content-Length");
        responseChecksum = connection.getHeaderField("MD5-CheckSum");

        return connection.getInputStream();
    }

    /**
     * Joins language and country with a dash, e.g. "en-US"; a locale without a country gives
     * "en-".
     */
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
    }

    public String getMethod(){
        return  method;
    }
    public int getResponseCode(){
        return  responseCode;
    }

    public boolean isFollowRedirects(){
        return followRedirects;
    }

    public void setMethod(String method){
        this.method = method;
    }

    public void setFollowRedirects(boolean followRedirects){
        this.followRedirects = followRedirects;
    }
    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

}
