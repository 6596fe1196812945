package valvadex.agent.trace;

/**
 * The end of a hooked call as the TraceHelperEnd plugins see it.
 */
public class HookReturn {
	public String className;
	public String methodName;
	public String methodDesc;
	public Object _this;
	/**
	 * All fields are public and set only by the constructor here.
	 */
	public Object returnValue;

	public HookReturn(String className, String methodName, String methodDesc, Object _this, Object returnValue) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this._this = _this;
		this.returnValue = returnValue;
	}
}
