package it.ralvanex.signservice;

/**
 * Credenziali dell'applicazione che chiama il gateway di firma remota.
 */
public class ApplicationAuth {
    private String applicationuser;
    private String applicationpassword;

    public String getApplicationuser() {
        return applicationuser;
    }

    public void setApplicationuser(String applicationuser) {
        this.applicationuser = applicationuser;
    }

    public String getApplicationpassword() {
        return applicationpassword;
    }

    public void setApplicationpassword(String applicationpassword) {
        this.applicationpassword = applicationpassword;
    }
}
