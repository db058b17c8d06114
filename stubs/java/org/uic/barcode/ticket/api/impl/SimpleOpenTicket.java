// Stand-in for the UIC 918.9 open ticket document (org.uic.barcode), which no reachable registry
// serves; see org.uic.barcode.Decoder. Only the members the app reads.
package org.uic.barcode.ticket.api.impl;

import java.util.Date;
import java.util.List;

public class SimpleOpenTicket {
    public Date validFrom;
    public Date validUntil;
    public Long price;
    public String productId;
    public List<Tariff> tariffs;

    public Long getPrice() {
        return price;
    }

    public static class Tariff {
        public String tariffDescription;
    }
}
