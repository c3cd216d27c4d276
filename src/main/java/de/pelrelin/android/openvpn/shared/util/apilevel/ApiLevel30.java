/*
 * Extends ApiLevel29, overriding only the local routes loader strategy to return 1.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

public class ApiLevel30 extends ApiLevel29
{
    @Override
    public final int getLocalRoutesLoaderStrategy() {
        return 1;
    }
}
