/*
 * Holds a static helper that reads a whole input stream into a string.
 */
package net.qualelio.openvpn.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Utilities {
    private Utilities() {
    };
   
    /**
     * Decodes with the platform default charset in 1000-char chunks until end of stream. The
     * reader, and so the stream, is closed even on failure, and close errors are ignored.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        Reader r = new InputStreamReader(inputStream);
        char[] buffer = new char[1000];
        int numRead;
        try{
            while((numRead = r.read(buffer,0,buffer.length)) != -1) sb.append(buffer,0,numRead);
        } finally{
            try {r.close();} catch (IOException ex){}
        }
        return sb.toString(); 
    }

}
