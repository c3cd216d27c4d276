/*
 * Drains an input stream on its own thread, named after a tag. It logs each text line at debug
 * level with the tag as a prefix and passes the line to an overridable hook. Reading ends at end
 * of stream, on an interrupted read, or on any other exception, and each case is logged
 * differently. In every case the stream is then closed and termination is logged.
 */
package de.pelrelin.android.openvpn.shared.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerThread extends Thread
{

    public static final Logger LOGGER = LoggerFactory.getLogger(LoggerThread.class);
    public final String tag;
    public final InputStream is;
    public final boolean closeInput;

    public LoggerThread(String tag, InputStream is)
    {
        this.tag = tag;
        this.is = is;
        closeInput = true;
        setName(tag);
    }

    /**
     * Hook for subclasses, called after each line is logged; the base version does nothing.
     */
    public void onLogLine(String line)
    {
    }

    public final void run()
    {
        boolean closeInput = this.closeInput;
        InputStream input = is;
        String tag = this.tag;
        try
        {
            // Decodes with the platform default charset and a 256-character buffer.
            LineNumberReader lineNumberReader = new LineNumberReader(new InputStreamReader(input), 256);
            do
            {
                String readLine = lineNumberReader.readLine();
                // A null line means end of stream, which is the normal way the loop exits.
                if(readLine == null)
                    break;
                LOGGER.debug((new StringBuilder()).append(tag).append(": ").append(readLine).toString());
                onLogLine(readLine);
            } while(true);
        }
        catch(InterruptedIOException interruptedioexception)
        {
            // An interrupted read is logged at debug level, unlike other failures, which are
            // logged as errors with their stack trace.
            LOGGER.debug((new StringBuilder()).append(tag).append(": Read interrupted").toString());
        }
        catch(Exception exception)
        {
            LOGGER.error((new StringBuilder()).append(tag).append(": error").toString(), exception);
        }
        finally
        {
            // Runs on every exit path. closeInput is always true as set by the only constructor,
            // so the stream is always closed here.
            if(closeInput)
                Util.closeQuietly(input);
            LOGGER.info((new StringBuilder()).append(tag).append(": terminated").toString());
        }
    }

}
