/*
 * Empty class marked deprecated; it has no members and no behaviour.
 */
package app.library;

@Deprecated
public class LegacyMarker {
}
