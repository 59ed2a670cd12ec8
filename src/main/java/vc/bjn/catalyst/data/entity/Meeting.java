package vc.bjn.catalyst.data.entity;

/**
 * The meeting an endpoint is asked to join.
 */
public class Meeting {

    private String meetingId;
    private String passcode;

    public String getMeetingId() {
        return meetingId;
    }

    public String getPasscode() {
        return passcode;
    }
}
