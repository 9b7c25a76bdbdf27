/*
 * Manually checks for an update by asking UpdaterUtils whether a newer version exists for a local
 * application folder at an update URL, then printing the answer or logging any failure.
 */
package it.ralvanex.ca.update.test;

import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class test {

    public static void main(final String[] arg) {
        try {
            final ConfigParameter cp = new ConfigParameter(1);

            final String appl = "H:\\Program Files\\arfd\\users\\apps";

            final String appurl = "https://updates.example/signupd/";
            System.out.println("new update:" + UpdaterUtils.haveNewVersion(appl, appurl, cp));
        } catch (Exception ex) {
            // The null message leaves the exception as the only content of the SEVERE log entry.
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
