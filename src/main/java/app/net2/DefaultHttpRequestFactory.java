/*
 * The static create here hides the parent's. HTTP yields PlainHeaderHttpRequest and HTTPDIGEST
 * yields DigestHeaderHttpRequest, so both kinds add DefaultHeaders.
 */
package app.net2;

public class DefaultHttpRequestFactory extends HttpRequestFactory {

    public static HttpRequest create(RequestType type) {

        HttpRequest req = null;
        switch (type) {

            case HTTP:
                req = new PlainHeaderHttpRequest();
                break;
            case HTTPDIGEST:
                req = new DigestHeaderHttpRequest();
                break;
        }
        return req;
    }
}
