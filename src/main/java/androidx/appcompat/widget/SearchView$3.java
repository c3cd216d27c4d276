/*
 * Focus listener that, for id 0, forwards each focus change to the search view's query focus
 * listener with the search view as the source view. For any other id it marks a dropdown end icon
 * active while focused.
 */
package androidx.appcompat.widget;

import android.view.View;

import com.google.android.material.textfield.DropdownMenuEndIconDelegate;

/**
 * Focus listener shared by {@link SearchView} and {@link DropdownMenuEndIconDelegate}.
 */
public final class SearchView$3
implements View.OnFocusChangeListener {
    public final int $r8$classId;
    public final Object this$0;

    public SearchView$3(int classId, Object owner) {
        this.$r8$classId = classId;
        this.this$0 = owner;
    }

    public final void onFocusChange(View view, boolean hasFocus) {
        int classId = this.$r8$classId;
        if (classId != 0) {
            DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate)this.this$0;
            delegate.textInputLayout.setEndIconActivated(hasFocus);
            // Losing focus also unchecks the end icon and clears the popup's dirty flag.
            if (hasFocus) return;
            delegate.setEndIconChecked(false);
            delegate.dropdownPopupDirty = false;
            return;
        }
        SearchView searchView = (SearchView)this.this$0;
        View.OnFocusChangeListener listener = searchView.mOnQueryTextFocusChangeListener;
        if (listener == null) return;
        listener.onFocusChange(searchView, hasFocus);
    }
}
