package transport;

/**
 * Creates {@link EventSender}s.
 */
public interface TransportFactory {
  /**
   * Creates an event sender that uses a transformer.
   *
   * @param name     name of the transport
   * @param type     the type of the generic in the EventSender
   * @param transformer a transformer to translate the generic type into an array of bytes
   * @param <T>      the same type as type
   * @deprecated Use {@link #createTransportWithEncoding}
   */
  @Deprecated
  <T> EventSender<T> createTransport(String name, Class<T> type, Transformer<T, byte[]> transformer);

  /**
   * Creates an event sender with the given encoding.
   *
   * @param name        name of the transport
   * @param clazz       the class to send
   * @param encoding    the encoding to send
   * @param transformer a transformer to translate the generic type into an array of bytes
   * @param <T>         the Class type
   */
  <T> EventSender<T> createTransportWithEncoding(
      String name,
      Class<T> clazz,
      Encoding encoding,
      Transformer<T, byte[]> transformer);
}
