package valvadex.lang.step;

/**
 * The type codes of the steps, and an empty step for each code.
 */
public class StepEnum {
	public static final byte MESSAGE = 1;
	public static final byte SECURE_MSG = 2;
	public static final byte RESULTSET = 3;
	public static final byte DBC = 4;
	public static final byte SOCKET = 5;
	/**
	 * Codes 6 to 16 have no step here; create returns null for them.
	 */
	public static final byte METHOD_X = 17;
	public static final byte SQL_X = 18;
	public static final byte HTTPC_X = 19;

	/**
	 * A new empty step of the type, or null for an unknown code.
	 */
	public static Step create(int type) {
		switch (type) {
		case MESSAGE:
			return new MessageStep();
		case SECURE_MSG:
			return new SecureMsgStep();
		case RESULTSET:
			return new ResultSetStep();
		case DBC:
			return new DBCStep();
		case SOCKET:
			return new SocketStep();
		case METHOD_X:
			return new MethodStepX();
		case SQL_X:
			return new SqlStepX();
		case HTTPC_X:
			return new HttpcStepX();
		// Callers must handle null; an unknown code leaves them unable to read the step's body.
		default:
			return null;
		}
	}
}
