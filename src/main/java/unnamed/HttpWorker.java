/*
 * Downloads the resource at url with an HTTP GET on its own thread and hands each chunk of the
 * response body to listener. The caller sets url before starting the thread, and run passes it to
 * Connector.open. Each chunk read extends the listener's timeout; setPaused holds the loop between
 * chunks, and interrupt ends it after the current chunk. Failures go through setProgressOverride:
 * -1 for a response code other than 200 or 100, and -7 for any exception.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpWorker extends Thread {
	private boolean running;
	private boolean paused = false;
	public RequestHandler	listener;
	public String	url;

	private HttpWorker(RequestHandler aListener, byte aUnused) {
		this.listener = aListener;
	}

	/**
	 * This overrides Thread.interrupt without calling it, so it only clears running and cancels
	 * the timeout; the loop stops at its next check after a chunk.
	 */
	public final void interrupt() {
		this.running = false;
		this.listener.cancelTimeout();
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void run() {
		HttpConnection lConnection = null;
		InputStream lInStream = null;
		OutputStream outputStream = null;
		this.running = true;

		try {
			lConnection = (HttpConnection) Connector.open(this.url);
			lConnection.setRequestMethod("GET");
			lConnection.setRequestProperty("Content-Type", "application/octet-stream");
			lConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			lConnection.setRequestProperty("Content-Language", "en-US");
			outputStream = lConnection.openOutputStream();
			int lErrorCode = lConnection.getResponseCode();

			if (lErrorCode != 200 && lErrorCode != 100) {
				this.listener.setProgressOverride(-1);
				return;
			}

			lInStream = lConnection.openInputStream();
			
			while (true) {
				byte[] lResponseBuffer = new byte[512];
				// read returns how many bytes it filled, which can be under 512, so only that
				// count is copied into a new array of exact length.
				if ((lErrorCode = lInStream.read(lResponseBuffer, 0, 512)) != -1) {
					this.listener.extendTimeout();
					byte[] lResponseData = new byte[lErrorCode];
					System.arraycopy(lResponseBuffer, 0, lResponseData, 0, lErrorCode);
					this.listener.handleResponse(lResponseData);

					// wait while the download is paused
					do {
						// The loop always sleeps at least 10 ms after each chunk, then keeps
						// sleeping while paused is set.
						Thread.sleep(10L);
					} while (this.paused);

					if (this.running) {
						continue;
					}
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.listener.setProgressOverride(-7);
		} finally {
			try {
				if (lInStream != null) {
					lInStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}

				if (lConnection != null) {
					lConnection.close();
				}
			} catch (Exception aEx) {
				;
			}
		}
	}

	HttpWorker(RequestHandler aListener) {
		this(aListener, (byte) 0);
	}

	static boolean setPaused(HttpWorker aDownloader, boolean aPaused) {
		return aDownloader.paused = aPaused;
	}
}
