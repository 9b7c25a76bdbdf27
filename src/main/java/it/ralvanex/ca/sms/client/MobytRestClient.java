/*
 * JSON-over-HTTP client for the REST provider's send and status calls. Both public methods build a
 * URL from the base address and call sendRequest, which attaches the user as user_key and the
 * password as Access_token. They decode the reply body, or the error body when the reply body is
 * empty, into a provider bean. Fields are copied into the neutral response only when the status
 * code is 200; otherwise the result stays KO. Any exception is wrapped in an IOException. The
 * Jackson reader and writer objects are built once in the constructor and reused on every call.
 */
package it.ralvanex.ca.sms.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;
import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;
import it.ralvanex.ca.sms.bean.SmsStatusRequest;
import it.ralvanex.ca.sms.bean.SmsStatusResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class MobytRestClient {

	private Logger logger = null;
	private UrlClient client = null;
	private NetworkConfig conf = null;
	private URLCredentials creds = null;

	private ObjectMapper mapper = new ObjectMapper();
	private ObjectWriter writer_sendsms_request = null;
	private ObjectReader reader_sendsms_response = null;
	private ObjectReader reader_smsstatus_response = null;

	public MobytRestClient(Logger logger, NetworkConfig netConf) {
		this.logger = logger;
		this.conf = netConf;
		this.client = new UrlClient(this.conf, logger);
		// Null fields are left out of the request JSON, so an unset sender or message type is
		// omitted rather than sent as null.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Lets a single JSON value be read where the bean expects a list, for example a recipients
		// field holding one object instead of an array.
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		// The writer and readers are bound to fixed types and reused across calls; Jackson's
		// ObjectWriter and ObjectReader are immutable once built.
		writer_sendsms_request = mapper.writerFor(MobytSmsSendRequest.class);
		reader_sendsms_response = mapper.readerFor(MobytSmsSendResponse.class);
		reader_smsstatus_response = mapper.readerFor(MobytSmsStatusResponse.class);
	}

	/**
	 * The user and password travel as the user_key and Access_token parameters. The method and
	 * body pass through unchanged, and a GET passes null post data.
	 */
	private UrlReturn sendRequest(String methodUrl, String method, byte[] postData, String username, String password) {
		RequestData rdate = new RequestData();
		rdate.setType("JSON");
		rdate.setPostdata(postData);
		List<Parameters> paramList = new ArrayList<Parameters>();

		Parameters param = new Parameters();
		param.setName("user_key");
		param.setValue(username);

		paramList.add(param);

		param = new Parameters();
		param.setName("Access_token");
		param.setValue(password);

		paramList.add(param);

		rdate.setParam(paramList);
		return this.client.urlRequest(methodUrl, method, rdate, this.creds);
	}

	public SmsSendResponse sendSms(String baseurl, SmsSendRequest req) throws IOException {

		SmsSendResponse result = new SmsSendResponse();
		// Stays KO unless a reply with status code 200 arrives.
		result.setResult("KO");

		UrlReturn ret = null;
		try {

			String methodUrl = baseurl + "/sms";
			logger.info("request url " + methodUrl);

			MobytSmsSendRequest smsSendReq = new MobytSmsSendRequest();
			smsSendReq.setMessage(req.getMessage());
			smsSendReq.setMessage_type(req.getMessageType());

			// The neutral request holds one recipient, wrapped in a one-element list because the
			// JSON field is a list.
			List<String> recipients = new ArrayList<>();
			recipients.add(req.getRecipient());
			smsSendReq.setRecipient(recipients);
			smsSendReq.setSender(req.getSender());

			byte[] objectreq = writer_sendsms_request.writeValueAsBytes(smsSendReq);
			logger.debug("request data " + new String(objectreq));

			ret = sendRequest(methodUrl, "POST", objectreq, req.getUser(), req.getPassword());

			String errData = "";
			// Null or empty bodies become empty strings, so the log line and the choice of body
			// below work on plain text.
			if (null != ret.getErrordata() && ret.getErrordata().length > 0) {
				errData = new String(ret.getErrordata());
			}
			String retData = "";
			if (null != ret.getData() && ret.getData().length > 0) {
				retData = new String(ret.getData());
			}

			logger.info("sendSms request " + methodUrl + " http status " + ret.getStatus() + " status code "
					+ ret.getStatus_code() + " data: " + retData + " err data: " + errData + " status msg: "
					+ ret.getStatusMessage());

			MobytSmsSendResponse sendResponse = new MobytSmsSendResponse();

			try {
				// The normal body is parsed when present, otherwise the error body. A parse
				// failure is only logged and leaves an empty bean whose fields are null.
				if (!retData.isEmpty()) {
					sendResponse = reader_sendsms_response.readValue(ret.getData());

				} else {
					sendResponse = reader_sendsms_response.readValue(ret.getErrordata());
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}

			// Only an exact 200 copies the result and order_id. For example, a 201 or 401 with a
			// parsed body still returns KO with no identifier.
			if (200 == ret.getStatus_code()) {
				result.setResult(sendResponse.getResult());
				result.setSmsExternalIdentifier(sendResponse.getOrder_id());
			} else {
				logger.error(
						"errore in sendSms http status " + ret.getStatus() + " status code " + ret.getStatus_code());
			}
			return result;

		} catch (Exception ex) {
			// Any exception, including one caused by a null reply from the client, is rethrown as
			// an IOException with the cause attached.
			throw new IOException("Error response from server", ex);
		}
	}

	public SmsStatusResponse smsStatus(String baseurl, SmsStatusRequest req) throws IOException {

		SmsStatusResponse result = new SmsStatusResponse();
		result.setResult("KO");

		UrlReturn ret = null;
		try {
			// The identifier from the send call is appended as a path segment; string
			// concatenation turns a null identifier into the text "null".
			String methodUrl = baseurl + "/sms/" + req.getSmsExternalIdentifier();
			logger.info("request url " + methodUrl);

			byte[] objectreq = null;

			ret = sendRequest(methodUrl, "GET", objectreq, req.getUser(), req.getPassword());
			String errData = "";
			if (null != ret.getErrordata() && ret.getErrordata().length > 0) {
				errData = new String(ret.getErrordata());
			}
			String retData = "";
			if (null != ret.getData() && ret.getData().length > 0) {
				retData = new String(ret.getData());
			}

			// The status log shows only the length of the body, not its content.
			logger.info("smsStatus request " + methodUrl + " http status " + ret.getStatus() + " status code "
					+ ret.getStatus_code() + " data-byte-lenght: " + retData.length() + " err data: " + errData
					+ " status msg: " + ret.getStatusMessage());

			MobytSmsStatusResponse smsStatusRes = new MobytSmsStatusResponse();
			try {
				if (!retData.isEmpty()) {
					smsStatusRes = reader_smsstatus_response.readValue(ret.getData());
				} else {
					smsStatusRes = reader_smsstatus_response.readValue(ret.getErrordata());
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			// As in sendSms, only a 200 copies the result and the recipient list.
			if (200 == ret.getStatus_code()) {
				result.setResult(smsStatusRes.getResult());
				result.setRecipients(smsStatusRes.getRecipients());
			} else {
				logger.error(
						"errore in smsStatus http status " + ret.getStatus() + " status code " + ret.getStatus_code());
			}
			return result;

		} catch (Exception ex) {
			throw new IOException("Error response from server", ex);
		}
	}

}
