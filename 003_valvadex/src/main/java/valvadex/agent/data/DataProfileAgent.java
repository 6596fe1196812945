package valvadex.agent.data;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.Step;

/**
 * Sends the profile of a finished transaction: its record and the steps its collector still holds
 * (a large or split transaction sent its earlier steps through ProfileStepThread). Nothing is sent
 * when trace_send_enabled is off; profiles are batched by ZipProfileThread when trace_zip_enabled.
 */
public class DataProfileAgent {

	private static final Step[] NO_STEPS = new Step[0];

	/**
	 * The steps are taken now, since the caller resets the context right after. A request the
	 * throttle rejected never ran: its record goes without steps.
	 */
	public static void sendProfile(TraceContext ctx, ProfilePack p, boolean rejected) {
		if (ConfTrace.trace_send_enabled == false)
			return;
		// Serialized here, before the caller resets the context; a rejected request gets an empty
		// step array, not null.
		p.steps = Step.toBytes(rejected ? NO_STEPS : ctx.profile.getSteps());
		if (ConfTrace.trace_zip_enabled) {
			// This path skips send, which stamps, so the pack is stamped here as send would do.
			DataPackSender.stamp(p);
			ZipProfileThread.getInstance().add(p);
		} else {
			DataPackSender.send(p);
		}
	}
}
