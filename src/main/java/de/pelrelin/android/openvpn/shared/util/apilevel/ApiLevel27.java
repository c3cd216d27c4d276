/*
 * Adds nothing to ApiLevel26 and is selected for both O_MR1 and P devices.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O_MR1)
public class ApiLevel27 extends ApiLevel26
{
	public ApiLevel27()
	{
	}
}
