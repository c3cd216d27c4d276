package net.qualelio.openvpn.client.config;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.qualelio.openvpn.client.preferences.proxy.StealthProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts a stealth-proxy CSV held in a base directory and parses semicolon-separated proxy lines
 * into StealthProxy objects. The constructor passes the contents of configs-stealth-proxies.csv
 * through Salsa20 using two fixed character arrays and stores the result in CSVCONF. parseConfigs
 * is a separate static step that reads from any LineNumberReader it is given.
 */
public final class StealthCsvParser {
    public static final Logger LOGGER = LoggerFactory.getLogger(StealthCsvParser.class);
    public final File baseDir;
    /**
     * Starts as a 1024-byte buffer of zeros and keeps that value if the file cannot be opened.
     */
    public byte[] CSVCONF = new byte[1024];

    public StealthCsvParser(File file) {
        this.baseDir = file;
        // If the file is missing, the FileNotFoundException thrown while opening it is caught here
        // and CSVCONF stays unchanged.
        try {
            createStealthCsvConf(new char[] {'s', 'D', '4', 'h', 'd', 'S', 'v', 'd'},
                    new char[] {'8', 'h', 'w', 'D', 'Y', 'K', 'a', 'J', 'V', 'z', 'O', 'T', 'D', 'f', 'N', 'H', '7', 's', '2', '0', 'H', 'v', 'u', 'g', '3', '5', '0', 'e', 'R', 'N', '1', '2'});
        } catch (IOException unused) {
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks before decrypting. Each character of
     * the arrays becomes one byte through ISO-8859-1.
     */
    public final void createStealthCsvConf(char[] cArr, char[] cArr2) throws FileNotFoundException {
        File file = new File(this.baseDir, "configs-stealth-proxies.csv");
        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] bArr = new byte[1024];
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr2 = new byte[1024];
            while (true) {
                int read = fileInputStream.read(bArr2);
                if (read < 0) {
                    break;
                }
                byteArrayOutputStream.write(bArr2, 0, read);
            }
            byte[] bytes = new String(cArr).getBytes("ISO-8859-1");
            Salsa20 binaryBitmap = new Salsa20(bytes, new String(cArr2).getBytes("ISO-8859-1"));
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            bArr = binaryBitmap.crypt(byteArray);
        } catch (FileNotFoundException unused) {
            LOGGER.error("StealthCSVParser : FILE NOT FOUND!");
        } catch (IOException unused2) {
            LOGGER.error("StealthCSVParser : IO Exception");
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException unused3) {
            }
        }
        // Also assigned after an IOException. CSVCONF then holds a fresh zero buffer rather than
        // partial data.
        this.CSVCONF = bArr;
    }

    /**
     * Skips blank lines and header lines that start with "country" in any case. Each remaining
     * line is split on ';' into six trimmed fields, missing ones set to "" and any beyond six
     * ignored. For example, "DE; a;b" gives "DE","a","b","","","". Returns the list when the
     * reader reaches end of stream.
     */
    public static ArrayList parseConfigs(LineNumberReader lineNumberReader) throws IOException {
        String trim;
        String str;
        ArrayList arrayList = new ArrayList(32);
        while (true) {
            String readLine = lineNumberReader.readLine();
            if (readLine == null) {
                return arrayList;
            }
            String trim2 = readLine.trim();
            if (trim2.length() != 0 && !trim2.toLowerCase(Locale.ROOT).startsWith("country")) {
                TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(';');
                simpleStringSplitter.setString(trim2);
                Iterator it = simpleStringSplitter.iterator();
                String str2 = "";
                if (it.hasNext()) {
                    trim = ((String) it.next()).trim();
                } else {
                    trim = str2;
                }
                if (it.hasNext()) {
                    str = ((String) it.next()).trim();
                } else {
                    str = str2;
                }
                String trim3 = it.hasNext() ? ((String) it.next()).trim() : str2;
                String trim4 = it.hasNext() ? ((String) it.next()).trim() : str2;
                String trim5 = it.hasNext() ? ((String) it.next()).trim() : str2;
                if (it.hasNext()) {
                    str2 = ((String) it.next()).trim();
                }
                arrayList.add(new StealthProxy(trim, str, trim3, trim4, trim5, str2));
            }
        }
    }
}
