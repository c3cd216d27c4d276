/*
 * Key listener for the search text field that returns false for every key when no searchable
 * configuration is set. While a suggestion in the popup is highlighted, it handles action-0
 * presses without modifiers: key codes 66, 84 and 61 open that suggestion through onItemClicked,
 * and left or right move the cursor and drop the list selection. Otherwise an action-1 event of
 * key code 66 on non-blank text cancels the long press and starts a search intent that carries the
 * text. Keys it does not handle return false so that other handlers can still act.
 */
package androidx.appcompat.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Method;

public final class SearchView$6
implements View.OnKeyListener {
    public final SearchView this$0;

    public SearchView$6(SearchView searchView) {
        this.this$0 = searchView;
    }

    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        SearchView searchView = this.this$0;
        SearchView.SearchAutoComplete searchAutoComplete = searchView.mSearchSrcTextView;
        boolean bl = searchView.mSearchable != null;
        if (!bl) {
            return false;
        }
        // A list selection of -1 means no suggestion is highlighted, so the plain-text path below
        // handles the key.
        if (searchAutoComplete.isPopupShowing() && searchAutoComplete.getListSelection() != -1) {
            bl = searchView.mSearchable != null;
            if (!bl) return false;
            bl = searchView.mSuggestionsAdapter != null;
            if (!bl) return false;
            if (keyEvent.getAction() != 0) return false;
            if (!keyEvent.hasNoModifiers()) return false;
            if (keyCode == 66 || keyCode == 84 || keyCode == 61) {
                searchView.onItemClicked(searchAutoComplete.getListSelection());
                return true;
            }
            if (keyCode != 21 && keyCode != 22) {
                if (keyCode != 19) return false;
                searchAutoComplete.getListSelection();
                return false;
            }
            // Left/right arrows move the cursor to the start or end and leave the suggestion list.
            int selection = keyCode == 21 ? 0 : searchAutoComplete.length();
            searchAutoComplete.setSelection(selection);
            searchAutoComplete.setListSelection(0);
            searchAutoComplete.clearListSelection();
            // The method stored on HIDDEN_METHOD_INVOKER is invoked with true when present; a
            // missing method or a failed invoke still reports the key as consumed.
            Method method = (Method)SearchView.HIDDEN_METHOD_INVOKER.mTwilightState;
            if (method == null) return true;
            try {
                method.invoke(searchAutoComplete, Boolean.TRUE);
                return true;
            }
            catch (Exception exception) {
                return true;
            }
        }
        // getTrimmedLength counts whitespace-only text as empty, so such text never starts a
        // search.
        bl = TextUtils.getTrimmedLength(searchAutoComplete.getText()) != 0;
        if (!bl) return false;
        bl = keyEvent.hasNoModifiers();
        if (!bl) return false;
        if (keyEvent.getAction() != 1) return false;
        if (keyCode != 66) return false;
        view.cancelLongPress();
        Intent intent = searchView.createIntent("android.intent.action.SEARCH", null, null, searchAutoComplete.getText().toString());
        searchView.getContext().startActivity(intent);
        return true;
    }
}
