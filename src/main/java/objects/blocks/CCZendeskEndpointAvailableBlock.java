/*
 * Functional callback receiving one boolean availability flag for an endpoint.
 */
package objects.blocks;

@FunctionalInterface
public interface CCZendeskEndpointAvailableBlock {

    void call(boolean zendeskAvailable);
}
