package com.norverex.core.location;

/**
 * A country chosen for the manual location mode, sent to the server as its ISO code.
 */
public class IsoCountry {

    /** The ISO 3166 country code, e.g. "GB". */
    public String isoCode;
}
