/*
 * Contract for a verification result: signer and mark lists, validity flag, message and a combined
 * count.
 */
package it.ralvanex.ca.utils;

import java.util.List;

public interface Verify {

    List getSigner();
    List getMark();

    boolean isValid();
    String getMessage();
    int numComplessivoFirmaeMarche();

}
