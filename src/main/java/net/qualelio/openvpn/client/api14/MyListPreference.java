/*
 * A ListPreference whose summary follows the selected entry. The summary text comes from a
 * parallel entrySummaries array, at the index of the current value among the entry values. The
 * summaries are set from the XML attribute or the setters, and the summary is recomputed each time
 * notifyChanged runs.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.support.annotation.ArrayRes;
import android.util.AttributeSet;

import de.pelrelin.android.openvpn.shared.R;

public class MyListPreference extends ListPreference {

    private CharSequence[] mEntrySummaries;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyListPreference);
        // getTextArray returns null when the attribute is absent, and notifyChanged then leaves
        // the summary alone.
        mEntrySummaries = ta.getTextArray(R.styleable.MyListPreference_entrySummaries);
        ta.recycle();
    }

    public MyListPreference(Context context) {
        super(context);
    }

    public void setEntrySummaries(@ArrayRes int resId) {
        setEntrySummaries(getContext().getResources().getTextArray(resId));
    }

    public void setEntrySummaries(CharSequence[] entrySummaries) {
        // The new summaries take effect on the next notifyChanged, not immediately.
        mEntrySummaries = entrySummaries;
    }

    @Override
    protected void notifyChanged() {
        if (mEntrySummaries != null) {
            // findIndexOfValue returns -1 when the value is null or not among the entry values.
            int index = findIndexOfValue(getValue());
            if (index >= 0 && index < mEntrySummaries.length) {
                // For example, with values {a, b} and summaries {x}, selecting b gives index 1,
                // which is out of range, so the summary becomes empty.
                setSummary(mEntrySummaries[index].toString());
            } else {
                setSummary("");
            }
        }
        super.notifyChanged();
    }
}
