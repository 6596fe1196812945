package valvadex.lang.step;

/**
 * A traced method call; hash names the method.
 */
public class MethodStepX extends HashStep {

	/**
	 * Code 17; the body is HashStep's hash and elapsed.
	 */
	public byte getStepType() {
		return StepEnum.METHOD_X;
	}
}
