/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package cn.jiguang.jmlinksdk.api.exceptions;

public class JMLinkException extends RuntimeException {
    public JMLinkException(String message) {
        super(message);
    }
}
