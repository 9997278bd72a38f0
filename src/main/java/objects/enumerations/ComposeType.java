/*
 * Integer codes for compose modes, numbered without gaps from an empty message at 0 through send
 * now at 8.
 */
package objects.enumerations;

public class ComposeType {

    public final static int COMPOSE_EMPTY = 0;
    public final static int COMPOSE_REPLY = 1;
    public final static int COMPOSE_REPLY_ALL = 2;
    public final static int COMPOSE_FORWARD = 3;
    public final static int COMPOSE_DRAFT = 4;
    public final static int COMPOSE_SEND_AGAIN = 5;
    public final static int COMPOSE_RESUME = 6;
    public final static int COMPOSE_EDIT_SEND_LATER = 7;
    public final static int COMPOSE_SEND_NOW = 8;

}
