package app.util;

/**
 * One name and its value, such as a form field of a request.
 */
public final class NameValue<K, V> {
    public final K key;
    public final V value;

    /**
     * Private, so instances come only through of(); neither part is checked for null.
     */
    private NameValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> NameValue<K, V> of(K key, V value) {
        return new NameValue<>(key, value);
    }
}
