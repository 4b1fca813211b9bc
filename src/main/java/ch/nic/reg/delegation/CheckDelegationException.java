/*
 * Checked exception for delegation checks. It keeps the exception it wraps in its own field, read
 * back through getInitalException, or null when none was given.
 */
package ch.nic.reg.delegation;

public class CheckDelegationException extends Exception {
    private static final long serialVersionUID = 4681309947401460268L;
    
    private Exception initialException;

    public CheckDelegationException(Exception e) {
        this.initialException = e;
    }

    public CheckDelegationException() {
        this.initialException = null;
    }
    
    public Exception getInitalException() {
        return this.initialException;
    }
}
