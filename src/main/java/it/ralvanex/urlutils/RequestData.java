package it.ralvanex.urlutils;

import java.util.List;

/**
 * What {@link UrlClient} sends: the body (postdata), the request type ("TSA", "OCSP", "CRL", "JSON", "OS"/"RS"/"SOAP"
 * or a content type), an explicit content type and the request headers.
 */
public class RequestData {

    private byte[] postdata = null;
    private String type = "";
    private String contentType = null;
    private List<Parameters> param = null;

    public RequestData() {
    }

    public RequestData(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getPostdata() {
        return postdata;
    }

    public void setPostdata(byte[] postdata) {
        this.postdata = postdata;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<Parameters> getParam() {
        return param;
    }

    public void setParam(List<Parameters> param) {
        this.param = param;
    }
}
