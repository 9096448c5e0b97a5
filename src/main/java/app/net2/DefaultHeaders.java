/*
 * Header name/value pairs that PlainHeaderHttpRequest and DigestHeaderHttpRequest copy onto each
 * connection before sending.
 */
package app.net2;

public final class DefaultHeaders {

    public static String[][] defaultHeaders = {
            {"Content-type", "application/json;charset=UTF-8"},
            {"Ralrelix-ES-API-Key", "YOUR_API_KEY"},
            {"Ralrelix-App-Version", "3.0"},
            {"Ralrelix-App-Code", "YOUR_APP_CODE"},
            {"Ralrelix-App-Runtime", "android"}
    };
}
