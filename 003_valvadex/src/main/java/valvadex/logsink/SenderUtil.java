/*
 * Turns a LineLog into a LogSinkPack and hands it on. The agent's identity tags go in first, then
 * the entry's own tags and fields, then the configured fixed tags, so a later put wins on a shared
 * key. The plugin hook may then change the pack or mark it dropped, which ends the send. The pack
 * goes to the zip proxy thread when real-time zip is on, otherwise straight to DataPackSender.
 */
package valvadex.logsink;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.lang.pack.LogSinkPack;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;

public class SenderUtil {
	static SecurityMaster secu = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	static public void send(LineLog alog) {
		LogSinkPack p = new LogSinkPack();
		p.time = alog.time;
		if (p.time <= 0) {
			p.time = DateUtil.currentTime();
		}
		p.category = alog.category;
		if (secu.ONAME != null) {
			p.tags.put("oname", secu.ONAME);
		}
		if (conf.OKIND != 0) {
			p.tags.put("okindName", conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			p.tags.put("onodeName", conf.ONODE_NAME);
		}
		if (alog.tags != null) {
			p.tags.putAll(alog.tags);
		}
		if (alog.fields != null) {
			if (p.fields == null) {
				// The pack then shares the entry's map rather than a copy.
				p.fields = alog.fields;
			} else {
				p.fields.putAll(alog.fields);
			}
		}
		p.content = alog.content;

		if (ConfLogSink._has_logsink_tags_) {
			List<String[]> tags = ConfLogSink.logsink_tags;
			for (int i = 0; i < tags.size(); i++) {
				String[] tag = tags.get(i);
				p.tags.put(tag[0], tag[1]);
			}
		}

		// Runs after every tag is set, so the plugin sees the final set.
		PluginLogSink.process(p);

		if (p.dropped){
			return;
		}
		
		if (ConfLogSink._zip_real_enabled) {			
			ZipSendProxyThread.getInstance().add(p);
		} else {
			DataPackSender.sendLogSink(p, false);
		}

		if (ConfLogSink.debug_logsink_enabled) {
			StringBuffer log = new StringBuffer();
			log.append("[");
			log.append(AnsiPrint.green(alog.category));
			log.append("|"+AnsiPrint.yellow(p.line));
			log.append("] ");
			log.append(AnsiPrint.yellow(p.tags.toString())).append(" ");
			// With a limit of 100, the first 98 characters are printed.
			if (ConfLogSink.debug_logsink_line_limit > 0 && alog.content.length() > ConfLogSink.debug_logsink_line_limit) {
				log.append(alog.content.substring(0,ConfLogSink.debug_logsink_line_limit-2));
			} else {
				log.append(alog.content);
			}
			if (!alog.content.endsWith("\n")) {
				log.append("\n");
			}
			Logger.write(log.toString());
		}

	}

}
