/*
 * Wraps a username or password string, treating null as empty, and reports whether it holds
 * control characters. C0 controls, DEL and C1 controls are rejected. For example, "a\tb" fails
 * because the tab is 0x09, below 0x20, while "é" at 0xE9 passes.
 */
package de.pelrelin.android.openvpn.shared.util;

public class UsernamePasswordSanitizer
{

    public final String value;

    public UsernamePasswordSanitizer( String input )
    {
        // Mapping null to "" lets containsIllegalChars run without a null check and return false
        // for null input.
        this.value = null == input ? "" : input;
    }

    public boolean containsIllegalChars()
    {
        // Returns at the first illegal character; an empty value has no characters and so yields
        // false.
        for ( int i = 0; i < value.length(); ++i )
        {
            if ( isIllegalChar( value.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isIllegalChar( char c )
    {
        if( c < 0x20 ) // control characters
            return true;
        if( c == 0x7F ) // delete
            return true;
        if( c >= 0x80 && c <= 0x9f ) // extended control characters
            return true;
        // characters 0xA0 and higher are fine
        return false;
    }
}
