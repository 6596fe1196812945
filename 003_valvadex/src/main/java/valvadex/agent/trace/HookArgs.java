package valvadex.agent.trace;

/**
 * The hooked call as the plugins and the HTTP client helpers see it; returnValue is filled when
 * the call ends.
 */
public class HookArgs {
	public String className;
	public String methodName;
	public String methodDesc;
	public Object _this;
	/**
	 * The array is kept as given, not copied.
	 */
	public Object[] args;
	/**
	 * Stays null until the hooked call returns.
	 */
	public Object returnValue;

	public HookArgs(String className, String methodName, String methodDesc, Object _this, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this._this = _this;
		this.args = args;
	}
}
