/*
 * Static mappers copy fields both ways between the driver's generic user, request and certificate
 * types and the portal model types. Some copies do more than copy: copyUserData can rewrite the
 * source's CF and derive the country, several fields get defaults, and certificate dates are
 * routed by status. copyCertFields into UserData reads the CF already on the target, so any CF
 * must be copied there before it is called.
 */
package it.ralvanex.ca.driver.sellatec2.utils;

import it.ralvanex.ca.driver.CertInfo;
import it.ralvanex.ca.driver.CertRequest;
import it.ralvanex.ca.driver.UserData;
import it.ralvanex.ca.driver.sellatec2.model.CertificateFields;
import it.ralvanex.ca.driver.sellatec2.model.CertificateInfo;
import it.ralvanex.ca.driver.sellatec2.model.UserInfo;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalSellatec2Utils {
    
    public static void copyUserData(UserData from, UserInfo to) {
        to.setAddress(from.getAddress());
        to.setBirthcity(from.getBirthCity());
        to.setBirthcountry(from.getBirthCountry());
        to.setBirthdate(from.getBirthDate());
        to.setBirthstate(from.getBirthState());
        to.setCity(from.getCity());
        to.setCountry(from.getCountry());
        // Set first unchanged; overwritten below only for values that match the prefixed pattern.
        to.setFiscalnumber(from.getCF());
        if(from.getCF()!=null && !from.getCF().isEmpty()){
            Pattern ptrn = Pattern.compile("^([TIN|PAS|IDC]{3}[a-zA-Z]{2}-.{3,})$");
            Matcher mtchr = ptrn.matcher(from.getCF());
            // For "TINIT-ABC123" the pattern matches and the country becomes "IT", taken from
            // characters 3 to 5. Because the value starts with TIN, the fiscal number becomes
            // "ABC123".
            if(mtchr.find()){
                String CF = from.getCF();
                to.setCountry(CF.substring(3,5));
                if(CF.toUpperCase().startsWith("TIN")){
                    to.setFiscalnumber(CF.replace(CF.substring(0, 6), ""));
                    // The source object is modified too, so the caller's UserData holds the
                    // stripped CF after the call.
                    from.setCF(CF.replace(CF.substring(0, 6), ""));
                }
            }
        }
        //aggiunta codice documento e tipo documento 
        to.setDocumentCode(from.getDocumentCode());
        to.setDocumentType(from.getDocumentType());
        
        to.setEmail(from.getEmail());
        to.setFirstname(from.getFirstName());
        to.setHcrp(from.getHcrp());
        to.setLastname(from.getLastName());
        to.setPhone(from.getPhone());
        to.setState(from.getState());
        to.setZipcode(from.getZipCode());
        to.setUserId(from.getUID());
    }
    
    public static void copyUserData(UserData from, CertificateFields to) {
        // Without an explicit CN, the common name is built as last name, a space, then first name.
        to.setSubjectCN(from.getCN()==null ? from.getLastName()+" "+from.getFirstName() : from.getCN());
        String nazioneResidenza = from.getCountryOfResidence();
        if (nazioneResidenza == null || nazioneResidenza.isEmpty()) {
            // Residence country defaults to IT when it is missing or empty.
            nazioneResidenza = "IT";
        }

        to.setOrgCountry(nazioneResidenza);
        to.setOrgName(from.getOrganization());
        // Only the first unit is turned from null into an empty string; the other units are copied
        // as they are.
        to.setOrgUnit1(from.getOrganizationUnit1() != null ? from.getOrganizationUnit1() : "");
        to.setOrgUnit2(from.getOrganizationUnit2());
        to.setOrgUnit3(from.getOrganizationUnit3());
        to.setOrgUnit4(from.getOrganizationUnit4());
        to.setOrgUnit5(from.getOrganizationUnit5());
        to.setRole(from.getRole());
        to.setOrgFiscalNumber(from.getOrganizationFiscalCode());
    }

    public static void copyCertificateRequest(CertRequest from, CertificateFields to) {
        to.setUserId(from.getUid());
        to.setAuthword(from.getProfile());
        // True only for "S" in any case; null or any other text gives false.
        to.setPublication(from.getPublicate() == null ? false : (from.getPublicate().toUpperCase().equals("S") ? true : false));
        // A null or empty SAN leaves the target's SAN untouched and is only logged.
        if (from.getSubjectAn() != null && !from.getSubjectAn().isEmpty()) {
            to.setSubjectAN(from.getSubjectAn());
        } else {
            Logger.getLogger(PortalSellatec2Utils.class.getName()).log(Level.INFO, "No SAN Request Founded");
        }
    }
    
    public static void copyUserInfo(UserInfo from, UserData to) {
        to.setAddress(from.getAddress());
        to.setBirthCity(from.getBirthcity());
        to.setBirthCountry(from.getBirthcountry());
        to.setBirthDate(from.getBirthdate());
        to.setBirthState(from.getBirthstate());
        to.setCF(from.getFiscalnumber());
        to.setCity(from.getCity());
        to.setCountry(from.getCountry());
        to.setDocumentCode(from.getDocumentCode());
        to.setDocumentType(from.getDocumentType());
        to.setEmail(from.getEmail());
        to.setFirstName(from.getFirstname());
        to.setHcrp(from.getHcrp());
        to.setLastName(from.getLastname());
        to.setPhone(from.getPhone());
        to.setState(from.getState());
        to.setUID(from.getUserId());
        to.setZipCode(from.getZipcode());
    }
    
    public static void copyCertInfo(CertificateInfo from, CertInfo to){
        to.setDataEmissione(from.getPublicationDate());
        // Revocation date, revocation reason and suspension date all come from the source's shared
        // invalidity date and reason. Each is filled only for its matching status, REV or SUS, and
        // is null otherwise.
        to.setDataRevoca("REV".equals(from.getStatus()) ? from.getInvalidityDate() : null);
        to.setDataScadenza(from.getNotAfter());
        to.setDataSospensione("SUS".equals(from.getStatus()) ? from.getInvalidityDate() : null);
        to.setID(from.getCertificateId());
        // The revocation note is always cleared, whatever the status.
        to.setNoteRevoca(null);
        to.setODRRevoca("REV".equals(from.getStatus()) ? from.getReason(): null);
        to.setStatus(from.getStatus());
        to.setSubject(from.getSubjectDn());
    }
    
    public static void copyCertFields(CertificateFields from, CertInfo to){
        to.setCNSubject(from.getSubjectCN());
        to.setOrganization(from.getOrgName());
    }

    public static void copyCertFields(CertificateFields from, UserData to) {
        to.setCN(from.getSubjectCN());
        //imposta la nazione di residenza se OrgName e' presente oppure se la nazione di residenza manca
        if ((from.getOrgName() != null && !from.getOrgName().toLowerCase().trim().equals("non presente")) || to.getCountryOfResidence() == null || to.getCountryOfResidence().trim().isEmpty()) {
            to.setCountryOfResidence(from.getOrgCountry());
        }

        to.setOrganization(from.getOrgName());
        to.setOrganizationFiscalCode(from.getOrgFiscalNumber());
        to.setOrganizationUnit1(from.getOrgUnit1());
        to.setOrganizationUnit2(from.getOrgUnit2());
        to.setOrganizationUnit3(from.getOrgUnit3());
        to.setOrganizationUnit4(from.getOrgUnit4());
        to.setOrganizationUnit5(from.getOrgUnit5());
        to.setRole(from.getRole());
        to.setUID(from.getUserId());
        
        // Defaults to true and turns false only when the target's CF matches the pattern, as
        // "PASIT-X12" does; a null or empty CF keeps it true.
        from.setUserIdentifiedByTIN(true);
        String CF = to.getCF();
        if(CF!=null && !CF.isEmpty()){
            Pattern ptrn = Pattern.compile("^([PAS|IDC]{3}[a-zA-Z]{2}-.{3,})$");
            Matcher mtchr = ptrn.matcher(CF);
            if(mtchr.find())
                from.setUserIdentifiedByTIN(false);
        }
    }    
    
}
