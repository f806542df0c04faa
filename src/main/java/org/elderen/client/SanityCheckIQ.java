/*
 * Smack IQ whose child element is a fixed XMPP ping element string.
 */
package org.elderen.client;

import org.jivesoftware.smack.packet.IQ;

public class SanityCheckIQ extends IQ {
    public SanityCheckIQ() {
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
