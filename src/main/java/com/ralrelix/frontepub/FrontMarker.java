/*
 * Final class with no members, fields or methods of its own.
 */
package com.ralrelix.frontepub;

public final class FrontMarker {
}
