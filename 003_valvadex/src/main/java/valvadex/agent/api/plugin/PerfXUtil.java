package valvadex.agent.api.plugin;

import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.util.StringUtil;

public class PerfXUtil {
	/**
	 * Puts an attribute value (an MBean's, say) into the pack's data: whole numbers as decimals,
	 * float and double as doubles, booleans, and text cut to perfx_java_value_limit. Other values
	 * (null, arrays, composite data) are left out.
	 */
	public static void setAttr(TagCountPack p, String name, Object value) {
		// Double and Float are tested before Number, so a fraction survives; longValue would turn
		// 2.7 into 2.
		if (value instanceof Double || value instanceof Float) {
			p.put(name, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			// Integer, Long, BigDecimal and the rest go through longValue, which drops any
			// fraction.
			p.put(name, new DecimalValue(((Number) value).longValue()));
		} else if (value instanceof Boolean) {
			p.put(name, new BooleanValue((Boolean) value));
		} else if (value instanceof String) {
			p.put(name, new TextValue(StringUtil.limiting((String) value, ConfPerfX.perfx_java_value_limit)));
		}
	}
}
