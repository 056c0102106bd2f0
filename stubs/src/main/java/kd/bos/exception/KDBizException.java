package kd.bos.exception;

/**
 * Plain stand-in for the host platform: a business error that fails the running operation.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
