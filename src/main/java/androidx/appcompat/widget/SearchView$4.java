/*
 * On each layout change of an id-0 owner, recomputes the suggestion dropdown's horizontal offset
 * and width. The inputs are the anchor width, the search plate's left padding, the dropdown
 * background padding and, when the view is iconified by default, the icon width plus the text
 * padding.
 */
package androidx.appcompat.widget;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import net.qualelio.openvpn.client.R;

/**
 * Keeps the search suggestion dropdown aligned with its anchor when the layout changes.
 */
public final class SearchView$4
implements View.OnLayoutChangeListener {
    public final int $r8$classId;
    public final Object this$0;

    public SearchView$4(int classId, Object owner) {
        this.$r8$classId = classId;
        this.this$0 = owner;
    }

    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int classId = this.$r8$classId;
        if (classId != 0) throw null;
        SearchView searchView = (SearchView)this.this$0;
        AutoCompleteTextView searchAutoComplete = searchView.mSearchSrcTextView;
        View dropDownAnchor = searchView.mDropDownAnchor;
        // Anchor widths of 0 or 1 are skipped, which leaves the previous dropdown geometry in
        // place.
        if (dropDownAnchor.getWidth() <= 1) {
            return;
        }
        Resources resources = searchView.getContext().getResources();
        int paddingLeft = searchView.mSearchPlate.getPaddingLeft();
        Rect rect = new Rect();
        boolean layoutRtl = ViewUtils.isLayoutRtl(searchView);
        int iconOffset = searchView.mIconifiedByDefault ? resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) + resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left) : 0;
        searchAutoComplete.getDropDownBackground().getPadding(rect);
        // Example: paddingLeft 16, background left padding 4 and iconOffset 0 give an offset of 12
        // in a left-to-right layout, while right-to-left uses -4 whatever the padding. The width
        // for anchor 300 and right padding 4 is 300 + 4 + 4 + 0 - 16 = 292.
        int offset = layoutRtl ? -rect.left : paddingLeft - (rect.left + iconOffset);
        searchAutoComplete.setDropDownHorizontalOffset(offset);
        searchAutoComplete.setDropDownWidth(dropDownAnchor.getWidth() + rect.left + rect.right + iconOffset - paddingLeft);
    }
}
