/*
 * Four status values: unavailable, offline, away and online.
 */
package shared.enums;

public enum CCOnlineStatusType {
    kStatusUnavailable,
    kStatusOffline,
    kStatusAway,
    kStatusOnline
}
