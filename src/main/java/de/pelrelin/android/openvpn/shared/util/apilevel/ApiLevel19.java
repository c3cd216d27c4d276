/*
 * KitKat behaviour: identical to ApiLevel17 except that hasKitKatVpnBug returns true.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

public class ApiLevel19 extends ApiLevel17
{
	public ApiLevel19()
	{
	}

	@Override
	public boolean hasKitKatVpnBug()
	{
		return true;
	}
}
