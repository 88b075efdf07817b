/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type, which no registry serves.
 * Only the members that BaoNet calls are declared.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
