/*
 * Implements one TextWatcher whose three callbacks each switch on $r8$classId and cast this$0 to
 * the owner type of that branch, so the id and owner given at construction must agree or the cast
 * fails. For the preference dialogs (ids 5 to 7, plus the default branch, which takes every
 * unlisted id as a server dialog), beforeTextChanged and onTextChanged disable the positive
 * button. afterTextChanged then hands the final text to the owner's check, so the button's state
 * after an edit is whatever that check leaves. Ids 1 to 4 serve text input field owners and act
 * mostly after the edit, while id 0 updates the search view's buttons from onTextChanged.
 */
package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.zzi;
import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.android.material.textfield.PasswordToggleEndIconDelegate;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;

import net.qualelio.openvpn.client.preferences.mocklocation.MockLocationPreferenceDialogFragment;
import net.qualelio.openvpn.client.preferences.nameserver.NameServerPreferenceDialogFragment;
import net.qualelio.openvpn.client.preferences.proxy.ProxyPreferenceDialogFragment;
import net.qualelio.openvpn.client.preferences.server.ServerPreferenceDialogFragment;

/**
 * Text watcher shared by several owners; {@code $r8$classId} selects which owner's behaviour runs.
 */
public final class SearchView$10
implements TextWatcher {
    /**
     * Chooses the branch in every callback; it is fixed at construction and never changed
     * afterwards.
     */
    public final int $r8$classId;
    /**
     * Owner that the chosen branch reads and updates; its runtime type must match the class id.
     */
    public final Object this$0;

    public SearchView$10(int classId, Object owner) {
        this.$r8$classId = classId;
        this.this$0 = owner;
    }

    private final void afterTextChanged$androidx$appcompat$widget$SearchView$10(Editable editable) {}

    private final void afterTextChanged$com$google$android$material$textfield$PasswordToggleEndIconDelegate$1(Editable editable) {}

    private final void beforeTextChanged$androidx$appcompat$widget$SearchView$10(int start, int count, int after,
            CharSequence charSequence) {}

    private final void beforeTextChanged$com$google$android$material$textfield$ClearTextEndIconDelegate$1(int start,
            int count, int after, CharSequence charSequence) {}

    private final void beforeTextChanged$com$google$android$material$textfield$DropdownMenuEndIconDelegate$1(int start,
            int count, int after, CharSequence charSequence) {}

    private final void beforeTextChanged$com$google$android$material$textfield$TextInputLayout$1(int start, int count,
            int after, CharSequence charSequence) {}

    private final void onTextChanged$com$google$android$material$textfield$ClearTextEndIconDelegate$1(int start,
            int before, int count, CharSequence charSequence) {}

    private final void onTextChanged$com$google$android$material$textfield$DropdownMenuEndIconDelegate$1(int start,
            int before, int count, CharSequence charSequence) {}

    private final void onTextChanged$com$google$android$material$textfield$PasswordToggleEndIconDelegate$1(int start,
            int before, int count, CharSequence charSequence) {}

    private final void onTextChanged$com$google$android$material$textfield$TextInputLayout$1(int start, int before,
            int count, CharSequence charSequence) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        int classId = this.$r8$classId;
        Object owner = this.this$0;
        // Ids without a case, including negative ones and values above 7, land in this default
        // branch and are treated as a server dialog.
        switch (classId) {
            default: {
                ServerPreferenceDialogFragment fragment = (ServerPreferenceDialogFragment)owner;
                AlertDialog dialog = (AlertDialog)fragment.mDialog;
                // Without a dialog there is no button to update, so the edit is ignored.
                if (dialog == null) return;
                // The button follows the isInetAddress check on the whole current field text, not
                // only the changed range, so this is where it can be enabled again after the
                // earlier callbacks disabled it.
                boolean validAddress = Strings.isInetAddress(fragment.serverAddress.getEditText().getText().toString());
                dialog.mAlert.mButtonPositive.setEnabled(validAddress);
                return;
            }
            case 7: {
                ProxyPreferenceDialogFragment._access$600((ProxyPreferenceDialogFragment)owner);
                return;
            }
            case 6: {
                ((NameServerPreferenceDialogFragment)owner).validateFields$1();
                return;
            }
            case 5: {
                ((MockLocationPreferenceDialogFragment)owner).validateFields();
                return;
            }
            case 4: {
                TextInputLayout layout = (TextInputLayout)owner;
                // The label state is refreshed with the first flag false while a saved state is
                // being restored. The counter then gets the full text length, e.g. 12 for a
                // twelve-character value, but only when the counter is enabled.
                layout.updateLabelState(!layout.restoringSavedState, false);
                if (!layout.counterEnabled) return;
                layout.updateCounter(editable.length());
                return;
            }
            case 2: {
                DropdownMenuEndIconDelegate dropdownMenuEndIconDelegate = (DropdownMenuEndIconDelegate)owner;
                View editText = DropdownMenuEndIconDelegate._access$000(dropdownMenuEndIconDelegate, dropdownMenuEndIconDelegate.textInputLayout.getEditText());
                // Posting defers the follow-up task until after the current text change has been
                // delivered, instead of running it inside this callback.
                editText.post(new zzi(this, editText, 7, false));
                return;
            }
            case 1: {
                ClearTextEndIconDelegate delegate = (ClearTextEndIconDelegate)owner;
                // Non-empty text fades the end icon in unless it is already visible, and empty
                // text always fades it out. Cancelling the opposite animation first keeps the two
                // from running at once.
                if (editable.length() > 0) {
                    if (delegate.textInputLayout.isEndIconVisible()) return;
                    delegate.iconOutAnim.cancel();
                    delegate.iconInAnim.start();
                    return;
                }
                delegate.iconInAnim.cancel();
                delegate.iconOutAnim.start();
                return;
            }
            // Ids 3 and 0 do nothing once the edit has finished.
            case 3: {
                return;
            }
            case 0: {
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        PasswordToggleEndIconDelegate passwordToggleEndIconDelegate;
        int classId = this.$r8$classId;
        Object object = this.this$0;
        switch (classId) {
            default: {
                // Each dialog owner disables its positive button as soon as an edit begins;
                // afterTextChanged decides whether to enable it again.
                object = ((ServerPreferenceDialogFragment)object).mDialog;
                if (object == null) return;
                ((AlertDialog)object).mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            case 7: {
                object = ((ProxyPreferenceDialogFragment)object).mDialog;
                if (object == null) return;
                ((AlertDialog)object).mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            case 6: {
                this.disablePositiveButton();
                return;
            }
            case 5: {
                object = ((MockLocationPreferenceDialogFragment)object).mDialog;
                if (object == null) return;
                ((AlertDialog)object).mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            case 4: {
                return;
            }
            case 3: {
                passwordToggleEndIconDelegate = (PasswordToggleEndIconDelegate)object;
                // Id 3 sets the end icon's checked state to the inverse of the accessor's result,
                // e.g. true leaves the toggle unchecked.
                boolean bl = PasswordToggleEndIconDelegate._access$000(passwordToggleEndIconDelegate);
                passwordToggleEndIconDelegate.endIconView.setChecked(bl ^ true);
                return;
            }
            // Ids 0 to 2 ignore this callback.
            case 2: 
            case 1: 
            case 0: {
                return;
            }
        }
    }

    /**
     * Casts this$0 to the name server fragment, so it is meaningful only for id 6, whose branches
     * and constructor are its callers. A missing dialog leaves nothing to disable.
     */
    public void disablePositiveButton() {
        NameServerPreferenceDialogFragment nameServerPreferenceDialogFragment = (NameServerPreferenceDialogFragment)this.this$0;
        Object object = nameServerPreferenceDialogFragment.mDialog;
        if (object == null) return;
        ((AlertDialog)object).mAlert.mButtonPositive.setEnabled(false);
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int classId = this.$r8$classId;
        int voiceVisibility = 0;
        Object owner = this.this$0;
        AlertDialog dialog;
        switch (classId) {
            default: {
                dialog = (AlertDialog)((ServerPreferenceDialogFragment)owner).mDialog;
                if (dialog == null) return;
                dialog.mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            case 7: {
                dialog = (AlertDialog)((ProxyPreferenceDialogFragment)owner).mDialog;
                if (dialog == null) return;
                dialog.mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            case 6: {
                this.disablePositiveButton();
                return;
            }
            case 5: {
                dialog = (AlertDialog)((MockLocationPreferenceDialogFragment)owner).mDialog;
                if (dialog == null) return;
                dialog.mAlert.mButtonPositive.setEnabled(false);
                return;
            }
            // Ids 1 to 4 do nothing here; id 0 leaves the switch and runs the search view update
            // below.
            case 4: 
            case 3: 
            case 2: 
            case 1: {
                return;
            }
            case 0: 
        }
        SearchView searchView = (SearchView)owner;
        // The current field text is stored as the user query before its emptiness decides the
        // button states.
        boolean empty = TextUtils.isEmpty(searchView.mUserQuery = searchView.mSearchSrcTextView.getText());
        searchView.updateSubmitButton(!empty);
        // The voice button replaces the go button only for an empty, expanded query.
        if (searchView.mVoiceButtonEnabled && !searchView.mIconified && empty) {
            // Visibility 8 removes the go button so the voice button, left at 0, takes its place;
            // in every other case the voice button gets 8 instead.
            searchView.mGoButton.setVisibility(8);
        } else {
            voiceVisibility = 8;
        }
        searchView.mVoiceButton.setVisibility(voiceVisibility);
        // The close and submit-area updates run last, after the query and the go and voice
        // visibilities are set.
        searchView.updateCloseButton();
        searchView.updateSubmitArea();
        charSequence.toString();
    }

    /**
     * Id-6 constructor: fixes the id, fetches the fragment's forbidden DNS titles, then disables
     * the positive button so that a dialog which already exists starts with it off.
     */
    public SearchView$10(NameServerPreferenceDialogFragment nameServerPreferenceDialogFragment) {
        this.$r8$classId = 6;
        this.this$0 = nameServerPreferenceDialogFragment;
        nameServerPreferenceDialogFragment.getForbiddenDnsTitles();
        this.disablePositiveButton();
    }
}
