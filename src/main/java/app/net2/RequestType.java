/*
 * Kinds of request that the factories map to concrete request classes.
 */
package app.net2;

public enum RequestType {HTTP, HTTPDIGEST}
