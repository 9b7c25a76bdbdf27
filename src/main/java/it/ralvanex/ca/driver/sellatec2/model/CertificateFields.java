package it.ralvanex.ca.driver.sellatec2.model;

import java.io.Serializable;

/** Subject fields of a certificate to authorize (JSON of certs, certs/{id}/fields): field names are the wire names. */
public class CertificateFields implements Serializable {

    private String userId;
    private String authword;
    private boolean publication;
    private String subjectCN;
    private String subjectAN;
    private String orgCountry;
    private String orgName;
    private String orgFiscalNumber;
    private String orgUnit1;
    private String orgUnit2;
    private String orgUnit3;
    private String orgUnit4;
    private String orgUnit5;
    private String role;
    private boolean userIdentifiedByTIN;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAuthword(String authword) {
        this.authword = authword;
    }

    public void setPublication(boolean publication) {
        this.publication = publication;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public void setSubjectAN(String subjectAN) {
        this.subjectAN = subjectAN;
    }

    public String getOrgCountry() {
        return orgCountry;
    }

    public void setOrgCountry(String orgCountry) {
        this.orgCountry = orgCountry;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgFiscalNumber() {
        return orgFiscalNumber;
    }

    public void setOrgFiscalNumber(String orgFiscalNumber) {
        this.orgFiscalNumber = orgFiscalNumber;
    }

    public String getOrgUnit1() {
        return orgUnit1;
    }

    public void setOrgUnit1(String orgUnit1) {
        this.orgUnit1 = orgUnit1;
    }

    public String getOrgUnit2() {
        return orgUnit2;
    }

    public void setOrgUnit2(String orgUnit2) {
        this.orgUnit2 = orgUnit2;
    }

    public String getOrgUnit3() {
        return orgUnit3;
    }

    public void setOrgUnit3(String orgUnit3) {
        this.orgUnit3 = orgUnit3;
    }

    public String getOrgUnit4() {
        return orgUnit4;
    }

    public void setOrgUnit4(String orgUnit4) {
        this.orgUnit4 = orgUnit4;
    }

    public String getOrgUnit5() {
        return orgUnit5;
    }

    public void setOrgUnit5(String orgUnit5) {
        this.orgUnit5 = orgUnit5;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isUserIdentifiedByTIN() {
        return userIdentifiedByTIN;
    }

    public void setUserIdentifiedByTIN(boolean userIdentifiedByTIN) {
        this.userIdentifiedByTIN = userIdentifiedByTIN;
    }
}
