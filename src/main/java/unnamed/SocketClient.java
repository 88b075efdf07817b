/*
 * Sends one framed request at a time over a socket and reads back one framed response, on its own
 * worker thread. The constructor or send stores a request and sets the pending flag. run polls
 * that flag, connects if needed, and writes the frame with writeRequest. readResponse then uses
 * readPacketLength to parse the length header and reads the body. Results go into state, progress
 * and response, which callers poll through the getters. The static fields hold timing and byte
 * counts that all instances share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends Thread
{
    // Shared statistics
    public static  int  totalBytesReceived = 0;
    /**
     * Milliseconds from the start of readResponse until the body was fully read, set by whichever
     * instance finished last.
     */
    public static  long lastReadDuration = 0;
    /**
     * Set at the start of each request by any instance, so it holds the most recent start across
     * all of them.
     */
    private static long lastStartTime = 0;

    // Members
    private int                  state;
    /**
     * Reset to 0 per request and raised by run and readResponse until it reaches 100 on a complete
     * response.
     */
    private int                  progress;
    /**
     * Handshake flag: the constructor and send set it, and run clears it in its finally block
     * whatever the outcome.
     */
    private boolean              pending;
    /**
     * Only disconnect clears this, which ends the loop in run.
     */
    private boolean              running;
    private String               host;
    private int                  port;
    private int                  timeout;
    /**
     * The connection and its streams are kept across requests; run reconnects only when one of
     * them is null.
     */
    private SocketConnection     connection;
    private DataInputStream      input;
    private DataOutputStream     output;
    private byte[]               request;
    private byte[]               response;

    /**
     * Stored as the response when the length header is zero, negative or too large.
     */
    private static String        errorPayload  = "<st>103</st>";
    private byte[]               readBuffer;

    // Constructor
    public SocketClient(String host, int port, int timeout, byte[] request)
    {
        // Save parameters
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.request = request;

        // Clear data
        // One-byte buffer used by readPacketLength to read the header byte by byte.
        readBuffer = new byte[1];
        response   = null;
        // State stays 0 while pending is true, so once the thread starts, the constructor's
        // request is sent without any call to send.
        state    = 0;
        progress = 0;

        // Pending
        pending  = true;
        running  = true;
    }

    public final void send (byte[] request)
    {
        // Save request
        this.request = request;

        // Init
        readBuffer = new byte[1];
        response   = null;
        // Set here so a caller polling getStateCode sees work in progress before the worker has
        // picked the request up.
        state    = 1;
        progress = 0;

        // Start request, last, so the worker never takes it before the fields above are reset
        pending  = true;
    }

    /** Closes the streams and the connection and forgets them. */
    private void dropConnection()
    {
        // Each close has its own try, so one failure does not stop the others; the nulls make
        // run's check reconnect next time.
        try { input.close(); } catch (Exception e) { }
        try { output.close(); } catch (Exception e) { }
        try { connection.close(); } catch (Exception e) { }
        input = null;
        output = null;
        connection = null;
    }

    private void connect() throws IOException
    {
        // Create socket connection
        connection = (SocketConnection)Connector.open("socket://" + host + ':' + port);


        // Streams
        output = this.connection.openDataOutputStream();
        input  = this.connection.openDataInputStream();
    }

    public final void run()
    {
        // Working
        while(running)
        {
            // Polls every 100 ms; the worker only acts when send or the constructor has set
            // pending.
            if (!pending) //sleep and continue if no data pending
            {
                try 
                {
                    Thread.sleep(100);
                }
                catch (final Exception e)
                {
                }
                continue;
            }

            // Connection check
            try
            {
                state = 1;
                final long writeStartTime = System.currentTimeMillis();
                lastStartTime = writeStartTime;
                // A connection kept from an earlier request is reused; connect runs only when it
                // or a stream is missing.
                if (connection == null || output  == null || input   == null)
                    connect();
                progress += 10;

                // A failed write on a kept connection gets exactly one reconnect and retry; a
                // second IOException reaches the outer catch and sets state 3.
                try 
                {
                    // Write request
                    writeRequest();
                }
                catch (final IOException e) 
                {
                    // Reconnect and write request
                    dropConnection();
                    connect();
                    writeRequest();
                }


                progress += 10;
                // If the reconnect path runs later, writeRequest needs request, so clearing it
                // here comes only after a successful write.
                request = null; //No need to store the request in memory anymore

                // Start read data from network
                readResponse();
                // Reached only when readResponse returns normally, which includes the
                // error-payload case.
                state = 2;
            }
            catch (final ConnectionNotFoundException e)
            {
                // Connection or permission failures give state 4 and keep whatever connection
                // fields exist.
                state = 4;
            }
            catch (final java.lang.SecurityException e)
            {
                state = 4;
            }
            catch (final IOException e)
            {
                state = 3;
                // The stream may hold the rest of this reply, so the next request opens a new
                // connection.
                dropConnection();
            }
            catch (final Exception e)
            {
                // Covers the timeouts thrown as plain Exception by readResponse and
                // readPacketLength.
                state = 3;
                dropConnection();
            }
            finally
            {
                // End read data from network
                pending  = false;
            }
        } //Loop end
    }

    public final int getProgress()
    {
        return progress;
    }
    public static long getLastStartTime()
    {
        return lastStartTime;
    }

    //Get Response State after Request Completed
    public final int getStateCode()
    {
        // Values set in this class: 0 after construction or disconnect, 1 while a request is in
        // flight, 2 when a response was read, 3 on I/O or timeout failure, 4 when the connection
        // was not found or was refused for security.
        return state;
    }

    /**
     * May be null before a response is complete or after the header strip, or hold the error
     * payload bytes.
     */
    public final byte[] getResponse()
    {
        return response;
    }

    /**
     * Example: a 300-byte request becomes 0x82, 0x01, 0x2C followed by the 300 bytes; 70000 bytes
     * would use 0x84 and four length bytes.
     */
    private void writeRequest() throws IOException
    {
        byte[] data = request;
        final int len = data.length;
        final byte[] frame;

        // Frame: marker byte, then a 2 or 4 byte big-endian length, then the payload
        if (len <= 65535)
        {
            frame = new byte[len + 3];
            frame[0] = (byte) 0x82;
            frame[1] = (byte) (len >>> 8);
            frame[2] = (byte) len;
            System.arraycopy(data, 0, frame, 3, len);
        }
        else
        {
            frame = new byte[len + 5];
            frame[0] = (byte) 0x84;
            frame[1] = (byte) (len >>> 24);
            frame[2] = (byte) (len >>> 16);
            frame[3] = (byte) (len >>> 8);
            frame[4] = (byte) len;
            System.arraycopy(data, 0, frame, 5, len);
        }

        output.write(frame);
        output.flush();
    }



    private void readResponse() throws Exception
    {
        // This deadline is set before the header is read, so the header wait also counts against
        // the body's timeout.
        final long endTime = System.currentTimeMillis() + timeout;
        final int packetLength = readPacketLength();
        if(packetLength <= 0)
        {
            response = errorPayload.getBytes();
            return;
        }
        if(packetLength > 50000000)
        {
            response = errorPayload.getBytes();
            return;
        }

        response = new byte[packetLength];

        int readLen = 0;
        // Counts the declared length as soon as the header is accepted, before the body has
        // arrived.
        totalBytesReceived += packetLength;
        progress += 20;
        int bufSize = 10240;
        int offset = 0;
        while(true)
        {
            // Reads in chunks of at most 10240; with 15000 bytes the second read asks for only the
            // remaining 4760.
            if((packetLength - offset) < bufSize)
                bufSize = packetLength - offset;
            // A blocking read is not interrupted by endTime; the deadline is checked only after
            // each read returns.
            readLen = input.read(response, offset, bufSize);
            // A stream that ends before the whole body arrived fails the request.
            if(readLen < 0)
            {
                throw new IOException("Socket closed before the whole body");
            }

            offset += readLen;
            if(offset >= packetLength)
            {
                break;
            }
            // Example: 5000 of 20000 bytes gives 50 + 250000/20000 = 62; a body read in one chunk
            // jumps straight to 100.
            progress = 50 + ((offset * 50)/packetLength); 
            if (System.currentTimeMillis() > endTime)
            {
                throw new Exception("Socket timeout exception");
            }
        }
        // A body starting with 'i' has the part before findBodyStart removed. If nothing
        // remains after that point, response becomes null.
        if(response[0] == 'i')
        {
            // Strip the leading header in front of the payload
            int httpEnd = findBodyStart(response);
            // findBodyStart returns 0 when there is no blank line, so the whole body is copied
            // unchanged; with the separator at indexes 5 to 8 in 11 bytes, 2 bytes remain.
            if(httpEnd < response.length)
            {
                byte[] newResponse = new byte[response.length - httpEnd];
                System.arraycopy(response, httpEnd, newResponse, 0, response.length - httpEnd);
                response = newResponse;
            }
            else
                response = null;
        }
        progress = 100;

        // Equals now minus the time readResponse began: with timeout 30000 and completion 1200 ms
        // after the start, this gives 1200.
        lastReadDuration = System.currentTimeMillis() + (long)timeout - endTime;
    }

    /**
     * Stops the worker loop, clears the results and closes the connection and both streams;
     * pending is left as it is.
     */
    public final void disconnect()
    {
        try
        {
            running  = false;
            // The worker checks running only at the top of its loop, so a request already in
            // progress can outlast this pause.
            Thread.sleep(100); // give the worker thread time to stop
            response = null;
            state = 0;
            progress = 0;
            if(connection != null)
                connection.close();
            if(output != null)
                output.close();
            if(input != null)
                input.close();
            connection = null;
            input = null;
            output = null;
        }
        catch (Exception e)
        {
            // A close that throws skips the remaining closes and nulls above, so each resource is
            // closed again here on its own.
            if(connection != null)
            {
                {
                    try
                    {
                        connection.close();
                    }
                    catch(Exception e2)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch(Exception es)
                        {

                        }
                    }
                }
            }
            if(output != null)
            {
                try
                {
                    output.close();
                }
                catch(Exception e2)
                {

                }
            }
            if(input != null)
            {
                try
                {
                    input.close();
                }
                catch(Exception e2)
                {

                }
            }
        }
    }

    /**
     * Reads one byte at a time until a full length header is parsed or its own timeout passes.
     * Bytes before a 0x82 or 0x84 marker are skipped.
     */
    private int readPacketLength() throws Exception
    {
        final long endTime = System.currentTimeMillis() + timeout;

        int len = 0;
        byte readState = 0;
        byte marker = 0;
        int lengthSize = 0;
        int i = 0;
        byte[] lengthBytes = new byte[4];
        int read = 0;
        int totalRead = 0;

        while (readState != 2)
        {
            read = input.read(readBuffer);
            totalRead += read;

            // Any result other than one byte, including -1 at end of stream, waits 20 ms and
            // retries until the deadline throws.
            if (read == 1)
            {
                switch (readState)
                {
                    case 0:
                        marker = readBuffer[0];

                        // Any other byte leaves readState at 0, so it is discarded while the
                        // search continues.
                        if (marker == (byte) 0x82) 
                        {
                            lengthSize = 2;
                            readState = 1;
                        } 
                        else if (marker == (byte) 0x84) 
                        {
                            lengthSize = 4;
                            readState = 1;
                        } 

                        break;
                    case 1:
                        lengthBytes[i++] = readBuffer[0];
                        if (i == lengthSize)
                        {
                            if (marker == (byte) 0x82)
                            {
                                // Example: length bytes 0x01, 0x2C give (1 << 8) + 44 = 300.
                                len = ((lengthBytes[0] & 0xff) << 8) + (lengthBytes[1] & 0xff);
                                readState = 2;
                                lengthBytes = null;
                            } 
                            else if (marker == (byte) 0x84 && totalRead >= 5) 
                            {
                                // A set high bit in lengthBytes[0] makes the result negative. readResponse
                                // treats that as an error payload.
                                len = ((lengthBytes[0] & 0xff) << 24) + ((lengthBytes[1] & 0xff) << 16) + ((lengthBytes[2] & 0xff) << 8) + (lengthBytes[3] & 0xff);
                                readState = 2;
                                lengthBytes = null;
                            }
                        }
                        break;
                }

            }
            else
            {
                try 
                {
                    Thread.sleep(20);
                } 
                catch (final Exception e) 
                {
                }
            }
            // Checked after every byte, so a silent peer ends in an Exception that run turns into
            // state 3.
            if (System.currentTimeMillis() > endTime)
            {
                throw new Exception("Socket timeout exception");
            }
        }

        return len;
    }

    /**
     * Returns the index just after the first "\r\n\r\n" in data, or 0 when there is none.
     */
    private static int findBodyStart(byte[] data)
    {
        // The bound i + 3 < length keeps all four compared indexes inside the array, so arrays
        // shorter than 4 return 0.
        for (int i = 0; i + 3 < data.length; i++)
        {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n')
            {
                return i + 4;
            }
        }
        return 0;
    }

}
