/*
 * Declares untyped accessors: a request's host, port and URI plus header adding, and a response's
 * header, status and reason.
 */
package valvadex.agent.proxy;

/**
 * HttpClient Trace 기능 프록시 
 * 
 */
public interface IHttpClient {

    //request
    String getHost(Object request);

    int getPort(Object request);

    void addHeader(Object request, String k, String v);

    String getURI(Object request);

    //response
    String getHeader(Object response, String k);

    int getStatus(Object response);

    String getStatusReason(Object response);

}
