/*
 * Uploads form fields and an optional local file as multipart/form-data over a raw socket while a
 * modal progress dialog is shown, then updates a WebView with the result. The constructor splits
 * the target URL into host, scheme and path. postMultipart writes the HTTP request by hand and
 * reduces the reply to a body string. onPostExecute dismisses the dialog, then either passes the
 * returned number and path to page JavaScript for "profpic:" targets or reloads the original URL
 * for most others.
 */
package info.lansato.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class MultipartUploadTask extends AsyncTask {

	/**
	 * Original target as passed in; onPostExecute chooses its action from this, while path holds
	 * what is actually requested.
	 */
	private String url = "";
	private String path = "";
	private HashMap<String, String> formData = null;
	private String host = "";
	private boolean secure = false;
	private Context context = null;
	private WebView webView = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Reassigned by every constructor call; the header and footer in postMultipart read this
	 * shared value.
	 */
	private static String boundary = "*****";

	public MultipartUploadTask(Context context, WebView wv, String url,
			HashMap<String, String> formData) {
		this.path = url;
		this.formData = formData;
		this.context = context;
		this.webView = wv;

		this.progressDialog = new ProgressDialog(this.context);

		// "%h" prints the hash code in lowercase hex, so 305419896 becomes "12345678".
		boundary = String.format("%h", new Random().hashCode());
		this.url = this.path;
		// Any URL containing "profpic:" is posted to the fixed save_pic.php endpoint instead.
		if (this.path.indexOf("profpic:") >= 0) {
			this.path = "https://webapp.example/save_pic.php";
		}

		Uri parsedUrl = Uri.parse(this.path);

		this.host = parsedUrl.getHost();
		this.secure = "https".equals(parsedUrl.getScheme());
		this.path = (parsedUrl.getEncodedQuery() == null) ? parsedUrl.getEncodedPath()
				: String.format("%s?%s", parsedUrl.getEncodedPath(), parsedUrl.getEncodedQuery());
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		String message = "Posting Data...";

		this.progressDialog.setMessage(message);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected final Object doInBackground(Object[] arg0) {
		return postMultipart();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected final void onPostExecute(Object result) {

		String response = (String) result;

		super.onPostExecute(response);
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}

		// postMultipart always returns a string, never null. A reply of "12\tabc.jpg" sets picnum
		// to "12" and sets picpath and the preview to "abc.jpg"; with fewer than two tab-separated
		// fields nothing changes.
		if (this.url.startsWith("profpic:")) {
			String[] ret = response.split("\t");
			if (ret.length >= 2) {
				StringBuilder js = new StringBuilder();
				js.append("javascript:");
				js.append(String.format(
						"document.getElementById('pic_preview').src = '../up_file/%s';",
						escapeJsString(ret[1])));
				js.append(String.format(
						"window.localStorage.setItem('picnum', '%s');",
						escapeJsString(ret[0])));
				js.append(String.format(
						"window.localStorage.setItem('picpath', '%s');",
						escapeJsString(ret[1])));

				// evaluateJavascript exists from KITKAT (API 19); older versions run the script
				// through a javascript: URL.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					this.webView.loadUrl(js.toString());
				} else {
					this.webView.evaluateJavascript(js.toString(), null);
				}
			}
		} else if (this.url
				.startsWith("https://webapp.example/ad/video_completion.php")) {
			// do nothing.
		} else if (this.webView != null) {
			// Any other target reloads the original URL once the upload finishes.
			this.webView.loadUrl(this.url);
		}
	}

	@SuppressLint("DefaultLocale")
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z') || c == '.' || c == '_'
					|| c == '-' || c == '/') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@SuppressLint("DefaultLocale")
	private String postMultipart() {
		InputStream in = null;
		BufferedReader reader = null;
		OutputStream dataStream = null;
		Socket sock = null;
		FileInputStream fileStream = null;

		byte[] fileData = null;
		int contentLength = 0;
		StringBuilder contentBuilder = new StringBuilder();
		StringBuilder multipartHeader = new StringBuilder();
		StringBuilder multipartFooter = new StringBuilder();
		StringBuilder request = new StringBuilder();
		// fileTagName names the file part and path gives the local file; both are control keys and
		// are not sent as text fields.
		String fileFieldName = this.formData.get("fileTagName");
		String filePath = this.formData.get("path");

		String mimeType = null;

		for (Map.Entry<String, String> data : this.formData.entrySet()) {
			String fieldName = data.getKey();
			String fieldData = data.getValue();

			// Every other entry becomes a text part, in HashMap order. The entry keyed by the
			// fileTagName value is skipped too: {fileTagName=upfile, path=/sdcard/a.png, upfile=x,
			// comment=hi} sends only "comment" as text.
			if (!(fieldName.equals("path") || fieldName.equals("fileTagName") || fieldName
					.equals(fileFieldName))) {

				multipartHeader.append("--" + boundary + "\r\n");
				multipartHeader.append(String.format(
						"Content-Disposition: form-data; name=\"%s\"%s",
						fieldName, "\r\n"));
				multipartHeader.append("\r\n");
				multipartHeader.append(fieldData + "\r\n");
			}
		}

		multipartHeader.append("--" + boundary + "\r\n");
		// The filename carries the full local path as given, not just the file name.
		multipartHeader
				.append(String
						.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
								fileFieldName, filePath, "\r\n"));
		if (!TextUtils.isEmpty(filePath)) {
			// fileから直接ファイルを読み込む。

			File file = new File(filePath);
			try {
				fileStream = new FileInputStream(file);
				String fileName = file.getName();
				String ext = null;
				int extpos = fileName.lastIndexOf('.');
				// The extension is the text after the last dot, lowercased for the lookup, so
				// "IMG.JPG" looks up "jpg". With no dot, mimeType stays null.
				if (extpos >= 0) {
					ext = fileName.substring(extpos + 1);
				}
				if (ext != null) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							ext.toLowerCase());
				}
				multipartHeader.append(String.format("Content-Type: %s%s",
						mimeType, "\r\n"));

				// The whole file is held in memory; its length is added to contentLength before it
				// is read.
				int contentBinaryLength = (int) file.length();
				fileData = new byte[contentBinaryLength];
				contentLength += contentBinaryLength;

				int result = 0;
				int value = 0;
				while (true) {
					result = fileStream.read();
					if (result == -1) {
						break;
					}
					fileData[value++] = (byte) result;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				fileData = null;
			}
		} else {
			multipartHeader.append(String.format(
					"Content-Type: application/octet-stream%s", "\r\n"));
		}

		multipartFooter.append("\r\n");
		multipartFooter.append("\r\n--" + MultipartUploadTask.boundary
				+ "--\r\n");

		// Content-Length covers the multipart header with its trailing CRLF, the file bytes, and
		// the footer with two extra CRLFs, all counted in Shift_JIS as they are written below.
		// With an 8-char boundary the footer is 2+4+8+4 = 18 bytes, 22 with the CRLFs.
		contentLength += String.format("%s\r\n", multipartHeader).getBytes(Charset.forName("SHIFT-JIS")).length
				+ String.format("%s%s%s", multipartFooter, "\r\n", "\r\n").getBytes(Charset.forName("SHIFT-JIS")).length;

		String session = null;
		SessionCookieManager cookieManager = new SessionCookieManager(
				this.context);
		cookieManager.saveCookies("https://webapp.example/timeline.php");
		session = cookieManager.getSessionCookie("https://webapp.example/timeline.php");

		request.append(String.format("POST %s HTTP/1.1\r\n", this.path));
		request.append(String.format("Host: %s\r\n", this.host));
		request.append(String.format("User-Agent: %s\r\n",
				AppConstants.userAgent));

		// A Cookie line is added only when getSessionCookie returns a non-empty value.
		if (!TextUtils.isEmpty(session)) {
			request.append(String.format("Cookie: %s\r\n", session));
		}

		// Connection: Close asks the server to end the connection after replying, because the read
		// loop below stops only at end of stream.
		request.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n")
				.append("Accept-Language: ja,en-us;q=0.7,en;q=0.3\r\n")
				.append("Connection: Close\r\n")
				.append(String
						.format("Content-type: multipart/form-data; boundary=%s\r\n",
								boundary))
				.append(String.format("Content-Length: %d\r\n", contentLength))
				.append("\r\n")
				.append(String.format("%s\r\n", multipartHeader.toString()));

		try {
			// A file that could not be read leaves fileData null and ends the upload with ""
			// before any socket is opened.
			if (!TextUtils.isEmpty(filePath) && fileData == null) {
				return "";
			}
			if (this.secure) {
				sock = SSLSocketFactory.getDefault().createSocket(this.host, 443);
				// Checks the host name against the TLS session with the default verifier. A
				// mismatch throws SSLPeerUnverifiedException, an IOException, so the method
				// returns "".
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, ((SSLSocket) sock).getSession())) {
					throw new SSLPeerUnverifiedException(this.host);
				}
			} else {
				sock = new Socket(this.host, 80);
			}
			in = sock.getInputStream();
			dataStream = sock.getOutputStream();

			// Encoded with the same charset used for contentLength, so the declared length matches
			// the bytes sent.
			byte[] header = request.toString().getBytes("SHIFT-JIS");
			byte[] footer = multipartFooter.toString().getBytes("SHIFT-JIS");
			if (sock.isConnected()) {
				dataStream.write(header);
				if (fileData != null) {
					dataStream.write(fileData);
				}
				dataStream.write(footer);
				dataStream.write(String.format("%s%s", "\r\n", "\r\n")
						.getBytes("SHIFT-JIS"));
				dataStream.flush();

				reader = new BufferedReader(new InputStreamReader(in));
				String line = null;
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					// The raw socket reply includes the status line and headers, each line kept
					// with "\n".
					contentBuilder.append(line + "\n");
				}

				// The status code is the second space-separated token of the first line, so
				// "HTTP/1.1 200 OK" gives 200. An empty or malformed reply throws and becomes ""
				// below.
				int code = Integer.parseInt(contentBuilder.toString()
						.split("\n")[0].split(" ")[1]);
				if (code == 200) {
					String data = contentBuilder.toString();
					// HTML部分は切り捨てる
					int errpos = data.indexOf("<");
					if (errpos >= 0) {
						data = data.substring(0, errpos);
					}
					String[] lines = data.split("\n");
					StringBuilder realContent = new StringBuilder();
					// "Content-Type: text/html" の次の行から連結する。無ければ全行。
					int start = 0;
					for (int i = 0; i < lines.length; i++) {
						if (lines[i].equals("Content-Type: text/html")) {
							start = i + 1;
							break;
						}
					}
					for (int i = start; i < lines.length; i++) {
						realContent.append(lines[i]);
					}
					contentBuilder.delete(0, contentBuilder.length());

					contentBuilder = realContent;
				} else {
					// Non-200 replies return "ERR_" plus the code, e.g. "ERR_404".
					contentBuilder
							.delete(0, contentBuilder.length())
							.append(String.format("ERR_%d", code));
				}
			} else {
				contentBuilder.delete(0, contentBuilder.length()).append("");
			}
		} catch (UnknownHostException e) {
			contentBuilder.delete(0, contentBuilder.length()).append("");
		} catch (IOException e) {
			contentBuilder.delete(0, contentBuilder.length()).append("");
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			contentBuilder.delete(0, contentBuilder.length()).append("");
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}
				if (in != null) {
					in.close();
				}
				if (dataStream != null) {
					dataStream.close();
				}
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return contentBuilder.toString();
	}

}
