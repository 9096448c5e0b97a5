/*
 * Declares an empty deprecated class with no fields or methods.
 */
package app.library;

@Deprecated
public class LegacyPlaceholder {
}
