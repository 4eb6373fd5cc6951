package unnamed;

/**
 * Thrown when a KML document cannot be read: malformed XML, an unexpected element or an early
 * end of the document.
 */
public final class KmlException extends RuntimeException {

    /**
     * Carries only a message; KmlParser passes an I/O failure on as its toString().
     */
    public KmlException(String message) {
        super(message);
    }
}
