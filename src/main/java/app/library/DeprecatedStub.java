/*
 * Empty class marked deprecated; it declares no fields or methods.
 */
package app.library;

@Deprecated
public class DeprecatedStub {
}
