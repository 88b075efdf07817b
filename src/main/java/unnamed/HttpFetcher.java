/*
 * Downloads one URL on its own thread and leaves the outcome in fields that other code polls:
 * state is 0 before start or after reset, 1 while running, 2 on success and 4 on failure. progress
 * rises in steps to 100 and data holds the body once state is 2. The request method is set to POST
 * without writing a body. reset clears the results and closes any stream or connection still open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread
{

    private InputStream inputStream;
    private OutputStream outputStream;
    private HttpConnection connection;
    private String url;
    int state;
    /**
     * Starts as a single byte and is replaced by the response body on success.
     */
    byte data[];
    private int progress;

    public HttpFetcher(String url, int timeout) {
        inputStream = null;
        outputStream = null;
        connection = null;
        this.url = url;
        data = new byte[1];
        state = 0;
        progress = 0;
    }

    public final void run() {
        int contentLength = -1;
        try {
            state = 1;
            try {
                connection = (HttpConnection) Connector.open(url);
                // Steps of 10, 10, 30 and 10 bring progress to 60 before the body is read; it
                // jumps to 100 only once the body is complete.
                progress += 10;
                connection.setRequestMethod("POST");
                progress += 10;
            }
            catch (Exception e) { }
            if (connection.getResponseCode() != 200) {
                throw new Exception((new StringBuffer()).append("HTTP response error code ").append(state).toString());
            }
            progress += 30;
            inputStream = connection.openInputStream();
            if (connection instanceof HttpConnection) {
                // HttpConnection.getLength returns -1 when the server sends no length, which
                // selects the draining branch below.
                contentLength = (int) connection.getLength();
            }
            progress += 10;
            if (contentLength != -1) {
                int bytesRead = 0;
                int totalRead = 0;

                data = new byte[contentLength];
                while (totalRead != contentLength && bytesRead != -1) {
                    // Each read fills the rest of the buffer; the loop ends when the advertised
                    // length is reached or the stream ends, pausing 10 ms between reads.
                    bytesRead = inputStream.read(data, totalRead, contentLength - totalRead);
                    totalRead += bytesRead;
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException e) { }
                }
                // A stream that ends before the advertised length is a failed download.
                if (bytesRead == -1) {
                    throw new IOException("HTTP body ended early");
                }
            } else {
                // Unknown length: drain the stream, keep a single zero byte
                data = new byte[1];
                data[0] = 0;
                while (inputStream.read() != -1);
            }
            progress = 100;
            // state becomes 2 only after the whole body has been read.
            state = 2;
            inputStream.close();
            connection.close();
            // Nulling the references keeps the finally block from closing them a second time.
            inputStream = null;
            connection = null;
            outputStream = null;
        }
        catch (Exception e) {
            state = 4;
        }
        finally {
            try {
                // Closes whatever is still open after a failure.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) { }
        }
    }

    public final int getProgress() {
        return progress;
    }

    /**
     * Also drops data, so a caller needs the body before calling this.
     */
    public final void reset() {
        try {
            data = null;
            state = 0;
            progress = 0;
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException e2) { }
        }
    }

}
