package it.ralvanex.ca.driver;

/**
 * Dati del titolare scambiati con i driver delle CA (CADriver)
 */
public class UserData {
    private String UID;
    private String CF;
    private String CN;
    private String firstName;
    private String lastName;
    private String birthDate;
    private String birthCity;
    private String birthState;
    private String birthCountry;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private String countryOfResidence;
    private String email;
    private String phone;
    private String role;
    private String organization;
    private String organizationFiscalCode;
    private String organizationUnit1;
    private String organizationUnit2;
    private String organizationUnit3;
    private String organizationUnit4;
    private String organizationUnit5;
    private String documentType;
    private String documentCode;
    private String hcrp;
    private String activationStatus;
    private boolean autorized;
    private String certificateId;
    private String certificateSerial;

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getCF() {
        return CF;
    }

    public void setCF(String CF) {
        this.CF = CF;
    }

    public String getCN() {
        return CN;
    }

    public void setCN(String CN) {
        this.CN = CN;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthCity() {
        return birthCity;
    }

    public void setBirthCity(String birthCity) {
        this.birthCity = birthCity;
    }

    public String getBirthState() {
        return birthState;
    }

    public void setBirthState(String birthState) {
        this.birthState = birthState;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryOfResidence() {
        return countryOfResidence;
    }

    public void setCountryOfResidence(String countryOfResidence) {
        this.countryOfResidence = countryOfResidence;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationFiscalCode() {
        return organizationFiscalCode;
    }

    public void setOrganizationFiscalCode(String organizationFiscalCode) {
        this.organizationFiscalCode = organizationFiscalCode;
    }

    public String getOrganizationUnit1() {
        return organizationUnit1;
    }

    public void setOrganizationUnit1(String organizationUnit1) {
        this.organizationUnit1 = organizationUnit1;
    }

    public String getOrganizationUnit2() {
        return organizationUnit2;
    }

    public void setOrganizationUnit2(String organizationUnit2) {
        this.organizationUnit2 = organizationUnit2;
    }

    public String getOrganizationUnit3() {
        return organizationUnit3;
    }

    public void setOrganizationUnit3(String organizationUnit3) {
        this.organizationUnit3 = organizationUnit3;
    }

    public String getOrganizationUnit4() {
        return organizationUnit4;
    }

    public void setOrganizationUnit4(String organizationUnit4) {
        this.organizationUnit4 = organizationUnit4;
    }

    public String getOrganizationUnit5() {
        return organizationUnit5;
    }

    public void setOrganizationUnit5(String organizationUnit5) {
        this.organizationUnit5 = organizationUnit5;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public void setDocumentCode(String documentCode) {
        this.documentCode = documentCode;
    }

    public String getHcrp() {
        return hcrp;
    }

    public void setHcrp(String hcrp) {
        this.hcrp = hcrp;
    }

    public String getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    public boolean isAutorized() {
        return autorized;
    }

    public void setAutorized(boolean autorized) {
        this.autorized = autorized;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public String getCertificateSerial() {
        return certificateSerial;
    }

    public void setCertificateSerial(String certificateSerial) {
        this.certificateSerial = certificateSerial;
    }
}
