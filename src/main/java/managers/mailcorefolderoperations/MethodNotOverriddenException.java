/*
 * Unchecked exception whose message names the method, e.g. "Method(runOperation) not overridden".
 */
package managers.mailcorefolderoperations;

public class MethodNotOverriddenException extends RuntimeException
{
    public MethodNotOverriddenException(String method)
    {
        super("Method(" + method + ") not overridden");
    }
}
