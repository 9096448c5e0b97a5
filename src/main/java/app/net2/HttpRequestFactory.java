/*
 * Maps HTTP to a new PlainHttpRequest, which adds no DefaultHeaders; HTTPDIGEST gives null.
 */
package app.net2;

public class HttpRequestFactory {

    public static HttpRequest create(RequestType type) {

        HttpRequest req = null;
        switch (type) {

            case HTTP:
                req = new PlainHttpRequest();
                break;
        }
        return req;
    }
}
