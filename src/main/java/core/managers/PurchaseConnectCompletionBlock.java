/*
 * Single-method callback that receives an integer result code and can be written as a lambda.
 */
package core.managers;

@FunctionalInterface
@SuppressWarnings("unused")
public interface PurchaseConnectCompletionBlock
{
    void call( int code );
}
