package valvadex.lang.pack;

/**
 * The type codes of the packs, and an empty pack for each code. The high byte names the family,
 * the low byte the variant (the stat packs' 1-minute variants are set by their constructors).
 */
public class PackEnum {
	/**
	 * Each code must be unique, since create() picks the class from the code alone. A repeated
	 * value would not compile in its switch.
	 */
	public static final short PARAM = 0x0100;
	public static final short COUNTER_1 = 0x0201;
	public static final short EVENT = 0x0300;
	public static final short TAG_COUNT = 0x0400;
	public static final short PROFILE = 0x0500;
	public static final short PROFILE_STEP = 0x0501;
	public static final short ZIP = 0x0600;
	public static final short LOGSINK = 0x0700;
	public static final short HITMAP = 0x0C00;
	public static final short TEXT = 0x0800;
	public static final short STAT_TRANSACTION = 0x0900;
	public static final short STAT_TRANSACTION_1 = 0x0901;
	public static final short STAT_TRANSACTION_1_1M = 0x0902;
	public static final short STAT_GENERAL = 0x0910;
	public static final short STAT_GENERAL_1M = 0x0911;
	public static final short STAT_SQL = 0x0A00;
	public static final short STAT_SQL_1M = 0x0A01;
	public static final short STAT_HTTPC = 0x0B00;
	public static final short STAT_HTTPC_1M = 0x0B01;
	public static final short STAT_REMOTE_IP = 0x1100;
	public static final short STAT_REMOTE_IP_1M = 0x1101;

	/**
	 * A new empty pack of the type, or null for an unknown code.
	 */
	public static Pack create(int type) {
		switch (type) {
		case PARAM:
			return new ParamPack();
		case COUNTER_1:
			return new CounterPack1();
		case EVENT:
			return new EventPack();
		case TAG_COUNT:
			return new TagCountPack();
		case PROFILE:
			return new ProfilePack();
		case PROFILE_STEP:
			return new ProfileStepPack();
		case ZIP:
			return new ZipPack();
		case LOGSINK:
			return new LogSinkPack();
		case HITMAP:
			return new HitMapPack();
		case TEXT:
			return new TextPack();
		case STAT_TRANSACTION:
			return new StatTransactionPack();
		// Both codes build the same class. The code is passed in, so the pack reports and writes
		// back the variant it was created for.
		case STAT_TRANSACTION_1:
		case STAT_TRANSACTION_1_1M:
			return new StatTransactionPack1((short) type);
		case STAT_GENERAL:
		case STAT_GENERAL_1M:
			return new StatGeneralPack((short) type);
		case STAT_SQL:
		case STAT_SQL_1M:
			return new StatSqlPack((short) type);
		case STAT_HTTPC:
		case STAT_HTTPC_1M:
			return new StatHttpcPack((short) type);
		case STAT_REMOTE_IP:
		case STAT_REMOTE_IP_1M:
			return new StatRemoteIpPack((short) type);
		default:
			// Callers must handle null. With an unknown code there is no class to read the body,
			// so the rest of the stream cannot be parsed.
			return null;
		}
	}
}
