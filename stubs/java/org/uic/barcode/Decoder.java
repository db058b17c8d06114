// Stand-in for the UIC 918.9 barcode decoder (org.uic.barcode), which no reachable registry
// serves. Decoding the FCB (U_FLEX) record is not part of this build: the constructor refuses,
// so such a barcode ends as an error ticket. The holders below carry only the members the app reads.
package org.uic.barcode;

import java.util.Date;
import java.util.List;

public class Decoder {
    public UicTicket uicTicket;

    public Decoder(byte[] data) {
        throw new UnsupportedOperationException("UIC 918.9 (U_FLEX) decoding is not available in this build");
    }

    public UicTicket getUicTicket() {
        return uicTicket;
    }

    public static class UicTicket {
        public IssuerDetails issuerDetails;
        public TravelerDetails travelerDetails;
        /** Documents such as {@link org.uic.barcode.ticket.api.impl.SimpleOpenTicket}. */
        public List<Object> documentData;
    }

    public static class IssuerDetails {
        public Date issuingDate;
        public String issuerPNR;
    }

    public static class TravelerDetails {
        public List<Traveler> travelers;
    }

    public static class Traveler {
        public Date dateOfBirth;
        public String firstName;
        public String secondName;
        public String lastName;
    }
}
