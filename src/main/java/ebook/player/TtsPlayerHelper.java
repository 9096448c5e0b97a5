/*
 * Declares an empty final class with no members.
 */
package ebook.player;

public final class TtsPlayerHelper {
}
