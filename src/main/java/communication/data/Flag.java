/*
 * Names the request kinds carried as the first field of client and server messages.
 */
package communication.data;

public enum Flag {
    SEND,
    USCH,
    RECV;

}
