package zalmeno.asb.gw;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;

import java.io.IOException;

/**
 * The remote-signature gateway operations, as GwClient.getInstance hands them out.
 */
public interface GwClientI {

    SignResponse signop(String gwUrl, SignRequest signRequest) throws IOException;

    CertListResponse certlistop(String gwUrl, CertsListRequest certlistRequest) throws IOException;

    CertListResponse certlistopauth(String gwUrl, CertsListRequestAuth certlistRequest) throws IOException;

    String[] auth_methods(String gwUrl, Auth auth) throws IOException;

    String create_session(String gwUrl, Auth auth) throws IOException;

    String close_session(String gwUrl, CloseSessionRequest closeSessionRequest) throws IOException;

    TempPwdResponse temppwd(String gwUrl, TempPwdRequest tempPwdRequest) throws IOException;

    TempPwdResponseEx temppwd_ext(String gwUrl, TempPwdRequestEx tempPwdRequestEx) throws IOException;

    String send_credential(String gwUrl, SendCredential sendCredential) throws IOException;

    String verify_otp(String gwUrl, StrongCredential strongCredential) throws IOException;

    RetriveCredentialReturn retrive_credential(String gwUrl, RetriveCredential retriveCredential) throws IOException;

    GWReturn test_otp(String gwUrl, TestCredential testCredential) throws IOException;

    CredentialListReturn credentials_query(String gwUrl, CredentialListQuery credentialListQuery) throws IOException;

    String getInfoMiddlewareUrl();
}
