/*
 * Checked exception carrying only a message, raised when no office answers a conversion.
 */
package lorrevia;

public class NoOpenOfficeException extends Exception
{
    public NoOpenOfficeException(String message)
    {
        super(message);
    }
}
