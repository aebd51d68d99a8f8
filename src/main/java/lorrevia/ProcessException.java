/*
 * Checked exception carrying only a message, raised when a conversion fails, such as an inverted
 * page range.
 */
package lorrevia;

public class ProcessException extends Exception
{
    public ProcessException(String message)
    {
        super(message);
    }
}
