package valvadex.lang.value;

/**
 * The type codes of the values, and an empty value for each code.
 */
public class ValueEnum {
	/**
	 * These codes are written ahead of each value body, so changing one breaks data already
	 * written.
	 */
	public static final byte BOOLEAN = 10;
	public static final byte DECIMAL = 20;
	public static final byte DOUBLE = 30;
	public static final byte TEXT = 50;
	public static final byte BLOB = 60;
	public static final byte LIST = 70;
	public static final byte MAP = 80;

	/**
	 * A new empty value of the type, or null for an unknown code.
	 */
	public static Value create(int type) {
		switch (type) {
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case DOUBLE:
			return new DoubleValue();
		case TEXT:
			return new TextValue();
		case BLOB:
			return new BlobValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		default:
			return null;
		}
	}
}
