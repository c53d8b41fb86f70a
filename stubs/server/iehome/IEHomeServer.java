// A small working stand-in for the app's "IE Home" server, for local runs and tests. JDK only
// (com.sun.net.httpserver), listens on 127.0.0.1 only. Every answer is computed from the files in
// its data folder and from what the app sent:
//   message.txt             line 1: system message, line 2 (optional): link
//   feedback/<username>.txt one feedback note per non-empty line
//   samples/<TestID>_<section>_<questionId>.mp3/.txt  model answers
//   uploads/<id>/info.txt   line 1: username, line 2: test id; answer_<QuestionID>.<ext>; done
// Run: java iehome.IEHomeServer [port] [dataFolder]
package iehome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The single handler instance decodes the query string and any POST body into maps, then
 * dispatches on the exact request path. Every endpoint method that reads or writes upload folders
 * is synchronized on this instance, so id allocation, answer writes and listings never interleave.
 */
public class IEHomeServer implements HttpHandler {

	File data;
	File uploads;
	/**
	 * This is the highest upload id handed out so far. initUpload raises it under the instance
	 * lock.
	 */
	int lastId = 0;

	IEHomeServer(File dataFolder) {
		data = dataFolder;
		uploads = new File(dataFolder, "uploads");
		// The id counter survives restarts: it starts after the highest upload folder.
		String[] names = uploads.list();
		if (names != null) {
			for (String n : names) {
				// Folder names that are not numbers give 0 and never raise lastId. For example,
				// folders "3", "12" and "tmp" leave lastId at 12, so the next upload gets 13.
				int id = toInt(n);
				if (id > lastId)
					lastId = id;
			}
		}
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port) serving dataFolder. */
	public static HttpServer start(int port, File dataFolder) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// One handler serves every path, so all its synchronized methods share one lock.
		server.createContext("/", new IEHomeServer(dataFolder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		// The port defaults to 8101 and the folder to "data" under the working directory. A port
		// argument that is not a number throws NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8101;
		File folder = new File(args.length > 1 ? args[1] : "data");
		HttpServer server = start(port, folder);
		// The port is read back from the server, so a requested port of 0 prints the port actually
		// chosen.
		System.out.println("IE Home stand-in listening on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/ with data folder " + folder.getAbsolutePath());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			// The query is parsed first and the POST body after it into the same map, so a body
			// field overrides a query field of the same name.
			parseForm(ex.getRequestURI().getRawQuery(), p);
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Map<String, String> fileNames = new HashMap<String, String>();
			if (ex.getRequestMethod().equals("POST")) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				// Any non-multipart body is parsed as URL-encoded. Reading it as ISO-8859-1 keeps
				// each raw byte as one char, and percent escapes are decoded as UTF-8 by decode.
				if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
					parseMultipart(body, type, p, files, fileNames);
				else
					parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";

			if (path.equals("/GetNumFeedback"))
				sendJson(ex, getNumFeedback(p));
			else if (path.equals("/GetInfoForTests"))
				sendJson(ex, "{\"TestListSample\":" + q(sampleTests()) + ",\"TestListNumAnswers\":"
						+ q(numAnswers()) + "}");
			else if (path.equals("/GetTestsWithSamples"))
				sendJson(ex, "{\"TestList\":" + q(sampleTests()) + "}");
			else if (path.equals("/InitUploadTest"))
				sendJson(ex, initUpload(p));
			else if (path.equals("/UploadTest"))
				sendJson(ex, status(uploadAnswer(p, files.get("answer"), fileNames.get("answer"))));
			else if (path.equals("/UploadTestDone"))
				sendJson(ex, status(uploadDone(p)));
			else if (path.equals("/feedback/TestFeedback101"))
				sendHtml(ex, feedbackPage(p));
			else if (path.equals("/ListTest"))
				sendHtml(ex, listTestPage(p, base));
			else if (path.startsWith("/samples/"))
				sendFile(ex, safeChild(new File(data, "samples"), path.substring(9)));
			else if (path.startsWith("/answers/"))
				sendAnswer(ex, path.substring(9));
			else
				send(ex, 404, "text/plain", bytes("Not found"));
		} catch (Exception e) {
			// Any exception from an endpoint, including a failed file write, becomes a 500 reply
			// carrying the exception text.
			send(ex, 500, "text/plain", bytes("Server error: " + e));
		} finally {
			// Closing in finally ends the exchange on every path through the method.
			ex.close();
		}
	}

	// ---------- endpoints ----------

	synchronized String getNumFeedback(Map<String, String> p) {
		String user = oneLine(val(p, "username"));
		int shared = 0;
		// This counts only finished uploads, those with a done marker, whose stored username
		// equals the one sent.
		for (String[] u : doneUploads()) {
			if (u[1].equals(user))
				shared++;
		}
		int notes = notes(user).size();
		String msg = "", link = "";
		List<String> lines = readLines(new File(data, "message.txt"));
		if (lines.size() > 0)
			msg = lines.get(0).trim();
		if (lines.size() > 1)
			link = lines.get(1).trim();
		// A user with no shared uploads gets -1 rather than 0. For example, 2 shared uploads, 3
		// notes and a one-line message.txt give NumFeedbackQ 2, NumFeedbackT 3, ExtraInfo "" and
		// Action 0. A second line in message.txt sets Action to 1.
		return "{\"NumFeedbackQ\":" + (shared == 0 ? -1 : shared) + ",\"NumFeedbackT\":" + notes
				+ ",\"IEMessage\":" + q(msg) + ",\"ExtraInfo\":" + q(link)
				+ ",\"Action\":" + (link.length() > 0 ? 1 : 0) + "}";
	}

	synchronized String initUpload(Map<String, String> p) throws IOException {
		String user = oneLine(val(p, "username"));
		String test = oneLine(val(p, "testid")).trim();
		// The emptiness check trims the name, but the name is stored untrimmed. Later username
		// comparisons therefore need the exact same text.
		if (user.trim().length() == 0)
			return statusText(-1, "Please register a name first", -1);
		if (test.length() == 0)
			return statusText(-3, "No test given", -1);
		// Only finished uploads block a repeat. An unfinished upload of the same test does not
		// stop a new id being issued.
		for (String[] u : doneUploads()) {
			if (u[1].equals(user) && u[2].equals(test))
				return statusText(-2, "You have already shared this test", -1);
		}
		uploads.mkdirs();
		File dir;
		// mkdir fails when the folder already exists, so ids already taken on disk are skipped.
		// Each try advances lastId.
		do {
			lastId++;
			dir = new File(uploads, String.valueOf(lastId));
		} while (!dir.mkdir());
		// uploadDir only accepts folders that contain info.txt, so the new id becomes usable only
		// once this write is done.
		Files.write(new File(dir, "info.txt").toPath(), bytes(user + "\n" + test + "\n"));
		return statusText(0, "OK", lastId);
	}

	/**
	 * This returns -1 for an unknown id, -2 for a username mismatch, -3 for a missing file or bad
	 * QuestionID, -4 after UploadTestDone, and 0 once the file is written.
	 */
	synchronized int uploadAnswer(Map<String, String> p, byte[] file, String fileName) throws IOException {
		File dir = uploadDir(val(p, "id"));
		if (dir == null)
			return -1;
		String[] info = info(dir);
		if (!info[0].equals(oneLine(val(p, "username"))))
			return -2;
		String qid = val(p, "QuestionID").trim();
		// QuestionID must be 1 to 20 letters or digits, so it cannot add a path separator or a dot
		// to the stored file name.
		if (file == null || !qid.matches("[A-Za-z0-9]{1,20}"))
			return -3;
		if (new File(dir, "done").exists())
			return -4;
		String ext = ".m4a";
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		// The extension is taken from the sent file name when it is 1 to 8 letters or digits. For
		// example, "rec.3gp" gives ".3gp", "rec.tar.gz" gives ".gz", and "rec" keeps ".m4a".
		if (dot >= 0 && fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,8}"))
			ext = fileName.substring(dot);
		// A repeated upload of the same question replaces the earlier file.
		for (File f : answers(dir)) {
			// The prefix includes the dot, so question "1" deletes "answer_1.m4a" but not
			// "answer_12.m4a".
			if (f.getName().startsWith("answer_" + qid + "."))
				f.delete();
		}
		Files.write(new File(dir, "answer_" + qid + ext).toPath(), file);
		return 0;
	}

	synchronized int uploadDone(Map<String, String> p) throws IOException {
		// The upload id arrives in the "testid" field here, not "id". A second call for the same
		// upload just rewrites the marker and returns 0.
		File dir = uploadDir(val(p, "testid"));
		if (dir == null)
			return -1;
		if (answers(dir).size() == 0)
			return -2;
		// This empty done marker is what makes the upload appear in doneUploads and makes
		// uploadAnswer refuse further files.
		Files.write(new File(dir, "done").toPath(), new byte[0]);
		return 0;
	}

	synchronized String feedbackPage(Map<String, String> p) {
		String user = oneLine(val(p, "username"));
		// A missing or non-numeric viewed value gives 0, which marks every note as new. With 5
		// notes and viewed=3, notes 4 and 5 get the marker.
		int viewed = toInt(val(p, "viewed"));
		List<String> notes = notes(user);
		StringBuilder sb = new StringBuilder();
		sb.append(pageStart("Feedback"));
		sb.append("<h2>Feedback for ").append(h(user)).append("</h2>\n");
		if (notes.size() == 0)
			sb.append("<p>No feedback yet.</p>\n");
		else {
			sb.append("<ol>\n");
			for (int i = 0; i < notes.size(); i++) {
				sb.append("<li>");
				if (i >= viewed)
					sb.append("<b class=\"new\">new</b> ");
				sb.append(h(notes.get(i))).append("</li>\n");
			}
			sb.append("</ol>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	synchronized String listTestPage(Map<String, String> p, String base) {
		String test = val(p, "testcode").trim();
		StringBuilder sb = new StringBuilder();
		sb.append(pageStart("Answers for " + test));
		sb.append("<h2>Shared answers for test ").append(h(test)).append("</h2>\n");
		int n = 0;
		for (String[] u : doneUploads()) {
			// Test ids are matched ignoring case here, while the duplicate check in initUpload
			// compares them exactly.
			if (!u[2].equalsIgnoreCase(test))
				continue;
			n++;
			String name = u[1];
			// The part after the last underscore is dropped, so "anna_x7" is shown as "anna". A
			// name whose only underscore is at index 0 is kept whole.
			if (name.lastIndexOf('_') > 0)
				name = name.substring(0, name.lastIndexOf('_'));
			sb.append("<h3>").append(h(name)).append("</h3>\n<ul>\n");
			for (File f : answers(new File(uploads, u[0]))) {
				String fn = f.getName();
				// The question id is read between the 7-character "answer_" prefix and the last
				// dot. For example, "answer_12.m4a" gives "12".
				String qid = fn.substring(7, fn.lastIndexOf('.') > 7 ? fn.lastIndexOf('.') : fn.length());
				String url = base + "answers/" + u[0] + "/" + fn;
				sb.append("<li><a href=\"").append(h(url)).append("\">Question ").append(h(qid))
						.append("</a><br><audio controls src=\"").append(h(url)).append("\"></audio></li>\n");
			}
			sb.append("</ul>\n");
		}
		if (n == 0)
			sb.append("<p>Nobody has shared this test yet.</p>\n");
		sb.append("</body></html>\n");
		return sb.toString();
	}

	synchronized void sendAnswer(HttpExchange ex, String rest) throws IOException {
		int slash = rest.indexOf('/');
		File dir = slash > 0 ? uploadDir(rest.substring(0, slash)) : null;
		File f = null;
		if (dir != null && rest.substring(slash + 1).startsWith("answer_"))
			f = safeChild(dir, rest.substring(slash + 1));
		sendFile(ex, f);
	}

	// ---------- stored data ----------

	// Test ids that have sample files: "<TestID>_<section>_<questionId>.<ext>".
	String sampleTests() {
		TreeSet<String> ids = new TreeSet<String>();
		String[] names = new File(data, "samples").list();
		if (names != null) {
			for (String n : names) {
				int dot = n.lastIndexOf('.');
				// The extension is stripped and the test id is everything before the
				// second-to-last underscore. For example, "IE7_2_5.mp3" gives "IE7" and
				// "A_B_1_3.txt" gives "A_B". Requiring b > 0 skips names with an empty test id.
				// The TreeSet sorts the ids and removes duplicates.
				String s = dot > 0 ? n.substring(0, dot) : n;
				int a = s.lastIndexOf('_');
				int b = a > 0 ? s.lastIndexOf('_', a - 1) : -1;
				if (b > 0)
					ids.add(s.substring(0, b));
			}
		}
		return String.join(",", ids);
	}

	// "id,count;id,count" of shared uploads per test.
	synchronized String numAnswers() {
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (String[] u : doneUploads()) {
			Integer c = counts.get(u[2]);
			// The TreeMap orders tests by id. For example, two finished uploads of T1 and one of
			// T2 give "T1,2;T2,1".
			counts.put(u[2], c == null ? 1 : c + 1);
		}
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : counts.entrySet())
			parts.add(e.getKey() + "," + e.getValue());
		return String.join(";", parts);
	}

	// Shared uploads as {id, username, testid}, in id order.
	List<String[]> doneUploads() {
		// Keying by the numeric id sorts "10" after "9", which plain string order would not do.
		TreeMap<Integer, String[]> found = new TreeMap<Integer, String[]>();
		String[] names = uploads.list();
		if (names != null) {
			for (String n : names) {
				File dir = uploadDir(n);
				if (dir != null && new File(dir, "done").exists()) {
					String[] info = info(dir);
					found.put(toInt(n), new String[] { dir.getName(), info[0], info[1] });
				}
			}
		}
		return new ArrayList<String[]>(found.values());
	}

	// The folder of an existing upload, or null.
	File uploadDir(String id) {
		id = id.trim();
		// One to nine digits always fit in an int. The folder name is then rebuilt from the
		// number, so "0012" refers to folder "12".
		if (!id.matches("[0-9]{1,9}") || toInt(id) <= 0)
			return null;
		File dir = new File(uploads, String.valueOf(toInt(id)));
		return new File(dir, "info.txt").exists() ? dir : null;
	}

	String[] info(File dir) {
		List<String> lines = readLines(new File(dir, "info.txt"));
		// Missing lines become empty strings, so callers never compare against null.
		return new String[] { lines.size() > 0 ? lines.get(0) : "", lines.size() > 1 ? lines.get(1) : "" };
	}

	List<File> answers(File dir) {
		List<File> list = new ArrayList<File>();
		String[] names = dir.list();
		if (names != null) {
			// Names are sorted as strings, so "answer_10.m4a" lists before "answer_2.m4a".
			java.util.Arrays.sort(names);
			for (String n : names) {
				if (n.startsWith("answer_"))
					list.add(new File(dir, n));
			}
		}
		return list;
	}

	List<String> notes(String user) {
		List<String> notes = new ArrayList<String>();
		// safeChild turns a username containing a separator, or one starting with a dot, into no
		// notes. An empty username gives ".txt", which is also refused.
		File f = safeChild(new File(data, "feedback"), user + ".txt");
		if (f != null) {
			for (String line : readLines(f)) {
				if (line.trim().length() > 0)
					notes.add(line.trim());
			}
		}
		return notes;
	}

	// ---------- HTTP helpers ----------

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.length() == 0)
			return;
		// A later duplicate key overwrites an earlier one, and a pair without '=' maps to "".
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				p.put(decode(pair), "");
			else
				p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			// URLDecoder turns '+' into a space. A malformed escape such as "%zz" throws, and the
			// raw text is then kept unchanged.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// Splits a multipart/form-data body at its boundary; text parts go to p, file parts to files.
	static void parseMultipart(byte[] body, String type, Map<String, String> p,
			Map<String, byte[]> files, Map<String, String> fileNames) {
		int bi = type.toLowerCase().indexOf("boundary=");
		if (bi < 0)
			return;
		// For example, 'multipart/form-data; boundary="abc"; charset=x' yields the boundary abc.
		String boundary = type.substring(bi + 9).trim();
		if (boundary.indexOf(';') >= 0)
			boundary = boundary.substring(0, boundary.indexOf(';')).trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
			boundary = boundary.substring(1, boundary.length() - 1);
		byte[] delim = bytes("--" + boundary);
		// Later delimiters are matched together with their leading CRLF, so that CRLF is not
		// counted as part of the previous part's content.
		byte[] next = bytes("\r\n--" + boundary);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			// Two dashes right after a delimiter mark the closing delimiter, which ends parsing.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, bytes("\r\n\r\n"), start);
			if (headEnd < 0)
				break;
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
			String name = headerParam(head, "name");
			String fileName = headerParam(head, "filename");
			// Parts without a name are dropped. Any filename attribute, even an empty one, sends
			// the part to files.
			if (name != null) {
				if (fileName != null) {
					files.put(name, content);
					fileNames.put(name, fileName);
				} else
					p.put(name, new String(content, StandardCharsets.UTF_8));
			}
			// Skipping the CRLF leaves pos on the next "--boundary", which the loop then treats as
			// the start of the next part.
			pos = end + 2;
		}
	}

	// The value of key="value" in a part's Content-Disposition header.
	static String headerParam(String head, String key) {
		String lower = head.toLowerCase();
		// Without a Content-Disposition header, i is -1 and the method returns null.
		int i = lower.indexOf("content-disposition:");
		while (i >= 0) {
			i = lower.indexOf(key + "=\"", i + 1);
			if (i < 0)
				return null;
			// The match must follow a space or ';', so the key "name" is not matched inside
			// filename=". The value is then cut from the header in its original case.
			char before = lower.charAt(i - 1);
			if (before == ' ' || before == ';') {
				int s = i + key.length() + 2;
				int e = head.indexOf('"', s);
				return e < 0 ? null : head.substring(s, e);
			}
		}
		return null;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		// This is a naive search. It returns -1 when b is longer than what remains after from.
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j])
				j++;
			if (j == b.length)
				return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// In HttpExchange a length of -1 means no body, while 0 would select chunked encoding.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", bytes(json));
	}

	static void sendHtml(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", bytes(html));
	}

	static void sendFile(HttpExchange ex, File f) throws IOException {
		// A null name or a directory both get a 404.
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", bytes("Not found"));
			return;
		}
		send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".m4a") || n.endsWith(".mp4"))
			return "audio/mp4";
		if (n.endsWith(".3gp"))
			return "audio/3gpp";
		if (n.endsWith(".wav"))
			return "audio/wav";
		if (n.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		if (n.endsWith(".html") || n.endsWith(".htm"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	// A plain file name inside dir, or null when the name could leave dir.
	static File safeChild(File dir, String name) {
		// This refuses empty names, names starting with a dot (including "." and ".."), slashes,
		// backslashes, colons and NUL.
		if (name == null || name.length() == 0 || name.startsWith(".") || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0)
			return null;
		return new File(dir, name);
	}

	// ---------- small helpers ----------

	static String statusText(int status, String text, int id) {
		return "{\"Status\":" + status + ",\"StatusText\":" + q(text) + ",\"Id\":" + id + "}";
	}

	static String status(int status) {
		return "{\"Status\":" + status + "}";
	}

	// A JSON string literal.
	static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	// HTML-escaped text.
	static String h(String s) {
		// '&' is replaced first so the entities added afterwards are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	static String pageStart(String title) {
		// The .new style colours the marker that feedbackPage puts on unread notes.
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + h(title)
				+ "</title><style>.new{color:#e07000}</style></head><body>\n";
	}

	static String val(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String oneLine(String s) {
		// For example, "a\r\nb" becomes "a b".
		return s.replace("\r", "").replace("\n", " ");
	}

	static int toInt(String s) {
		try {
			// Text that is not a number, or lies outside the int range, gives 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static List<String> readLines(File f) {
		List<String> lines = new ArrayList<String>();
		if (!f.isFile())
			return lines;
		try {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// A leading byte-order mark is dropped so that the first line compares cleanly.
			if (text.startsWith("\uFEFF"))
				text = text.substring(1);
			// String.split drops trailing empty lines. An empty file still yields one empty line,
			// and an unreadable one yields an empty list.
			for (String line : text.split("\r?\n"))
				lines.add(line);
		} catch (IOException e) {
		}
		return lines;
	}
}
