/*
 * Checks dial-string edge cases: a style without a passcode, and a null or empty passcode where
 * one was asked for.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.data.entity.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

/** The dial strings that the dispatcher tests do not already reach. */
class DialStringGeneratorTest {

    private final DialStringGenerator generator = new DialStringGenerator();

    @Test
    void h323MeetingIdAndMissingPasscodes() {
        // MEETING_ID ignores the passcode that is given: "bridge" + "##" + "111".
        assertEquals("bridge##111", generator.getDialString("bridge", "111", "2222", DialStyle.MEETING_ID, AddressStyle.H323));
        // A null passcode falls back to the meeting-ID-only H323 form.
        assertEquals("bridge##111", generator.getDialString("bridge", "111", null, DialStyle.MEETING_ID_AND_PASSCODE, AddressStyle.H323));
        // An empty passcode in SIP style gives "111@bridge", with no dot.
        assertEquals("111@bridge", generator.getDialString("bridge", "111", "", DialStyle.MEETING_ID_AND_PASSCODE, AddressStyle.SIP));
    }
}
