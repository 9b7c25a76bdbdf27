package it.ralvanex.signservice;

/**
 * Richiesta di prova di un OTP fatta dall'applicazione (test_otp).
 */
public class TestCredential {
    private ApplicationAuth appidentity;

    public ApplicationAuth getAppidentity() {
        return appidentity;
    }

    public void setAppidentity(ApplicationAuth appidentity) {
        this.appidentity = appidentity;
    }
}
