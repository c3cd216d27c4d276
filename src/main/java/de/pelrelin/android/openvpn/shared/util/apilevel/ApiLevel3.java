/*
 * Empty API 3 step of the ApiLevel chain; all behavior comes from ApiLevel.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.annotation.TargetApi;

@TargetApi(3)
class ApiLevel3 extends ApiLevel
{
}
