package valvadex.lang.step;

/**
 * The opening of a database connection; hash names its URL.
 */
public class DBCStep extends HashStep {

	/**
	 * Body is HashStep's: the hash of the connection URL and elapsed.
	 */
	public byte getStepType() {
		return StepEnum.DBC;
	}
}
