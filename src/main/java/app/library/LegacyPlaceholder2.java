package app.library;

@Deprecated
public class LegacyPlaceholder2 {
}
