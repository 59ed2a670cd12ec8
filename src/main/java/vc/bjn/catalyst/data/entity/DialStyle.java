package vc.bjn.catalyst.data.entity;

/**
 * How much of the meeting goes into the dial string.
 */
public enum DialStyle {
    BRIDGE_ONLY,
    MEETING_ID,
    MEETING_ID_AND_PASSCODE
}
