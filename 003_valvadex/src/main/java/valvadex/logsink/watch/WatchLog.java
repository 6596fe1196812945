/*
 * Tails a file and sends each line that contains one of the configured words as a LogSinkPack. The
 * owner sets the file with config and fills words, then calls process again and again. The first
 * readable call only records the file's end, so only text appended after that is scanned; a file
 * shorter than the saved position is treated as truncated or rotated. Each call reads up to
 * watchlog_read_count buffers and sends at most one line per buffer. After watchlog_send_count
 * matching buffers it jumps to the end.
 */
package valvadex.logsink.watch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

public class WatchLog {
	private final String id;

	private boolean activated = false;
	private File file;
	/**
	 * A value of -1 means no position is known yet; the next readable process call sets it to the
	 * file's end and scans nothing.
	 */
	private long file_pos = -1;
	String[] words = null;

	public int check_interval = 1000;
	private long last_check_time;

	public WatchLog(String id) {
		this.id = id;
	}

	public void config(String id, File file) {
		this.file = file;
	}

	public void process() throws IOException {

		if (!this.file.canRead()) {
			file_pos = -1;
			return;
		}

		if (file_pos < 0) {
			file_pos = this.file.length();
			return;
		}

		long now = System.currentTimeMillis();
		// Calls are throttled per watcher: with check_interval 1000 and last check at 5000, a call
		// at 5600 returns while one at 6000 proceeds.
		if (now < last_check_time + check_interval) {
			return;
		}
		last_check_time = System.currentTimeMillis();

		// file was truncated or rotated: restart from its current end
		if (file_pos > this.file.length()) {
			file_pos = this.file.length();
			return;
		}

		// The length is captured once, so bytes appended during this pass are left for the next
		// call.
		long fileLength = this.file.length();

		RandomAccessFile raf = null;
		try {
			int match = 0;
			raf = new RandomAccessFile(this.file, "r");
			loop: for (int readCnt = 0; readCnt < ConfLogSink.watchlog_read_count; readCnt++) {
				if (file_pos >= fileLength)
					break loop;
				raf.seek(file_pos);
				byte[] buffer = new byte[ConfLogSink.watchlog_buffer_size];
				int len = raf.read(buffer);
				// The position moves to just after the bytes read, so the next buffer starts where
				// this one ended.
				file_pos = raf.getFilePointer();
				if (len == 0)
					break loop;
				if (parseAndSend(buffer, len)) {
					match++;
					if (match >= ConfLogSink.watchlog_send_count) {
						// Once the send limit is hit, the rest of the appended text up to the
						// captured length is skipped unscanned.
						file_pos = fileLength;
						break loop;
					}
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	/**
	 * Lines are decoded with the platform default charset and checked against words in array
	 * order. It returns true after sending the first matching line, so later lines in the same
	 * buffer are not examined.
	 */
	private boolean parseAndSend(byte[] buffer, int len) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			for (int i = 0; i < words.length; i++) {
				if (line.indexOf(words[i]) >= 0) {
					send(words[i], this, line);
					return true;
				}
			}
		}
		return false;
	}

	static Configure conf = Configure.getInstance();

	private void send(String word, WatchLog wlog, String line) {

		LogSinkPack p = new LogSinkPack();
		p.time = DateUtil.currentTime();
		p.category = "watchlog." + wlog.id;
		p.tags.put("keyword", word);
		p.tags.put("id", id);
		p.tags.put("file", wlog.file.getName());

		p.tags.put("taglog", "1");

		p.content = line;
		// This holds the file's current length in bytes, not a line number.
		p.line = wlog.file.length();

		DataPackSender.sendLogSink(p, false);
	}

	/**
	 * Only an inactive watcher takes a new position: the file's end if it exists, else -1.
	 * Activating an active one keeps its place.
	 */
	public void activate() {
		if (!activated) {
			if (file.exists()) {
				file_pos = file.length();
			} else {
				file_pos = -1;
			}
		}
		activated = true;
	}

	public void stop() {
		activated = false;
	}

	public boolean isActive() {
		return activated;
	}

	@Override
	public String toString() {
		return "WatchLog [id=" + id + ", activated=" + activated + ", file=" + file + ", file_pos=" + file_pos
				+ ", words=" + Arrays.toString(words) + "]";
	}

	/**
	 * Forces the next process call to re-seek to the file's end.
	 */
	public void reset() {
		file_pos = -1;
	}
}
