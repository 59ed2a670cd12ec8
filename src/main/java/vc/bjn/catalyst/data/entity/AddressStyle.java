package vc.bjn.catalyst.data.entity;

/**
 * The form of address an endpoint dials a meeting with.
 */
public enum AddressStyle {
    SIP,
    H323
}
