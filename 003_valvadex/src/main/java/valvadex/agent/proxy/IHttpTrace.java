package valvadex.agent.proxy;

/**
 * Http 관련 Trace기능을 Proxy로 구현할 수 있게 정의한 인터페이스.
 *
 */
public interface IHttpTrace {

	/**
	 * request/response 객체를 HttpCtx로 감싸서 리턴한다.
	 * @param request
	 * @param response
	 * @return {@code HttpCtx} 객체
	 */
    HttpCtx wrap(Object request, Object response);

}
