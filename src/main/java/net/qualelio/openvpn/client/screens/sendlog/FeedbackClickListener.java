/*
 * Handles taps on the feedback screen's controls and picks the action from a kind number fixed at
 * construction. Kind 0 builds an email intent to the support address. The typed message is the
 * body, and when the include box is ticked the cached logcat file is attached through a
 * FileProvider URI; a chooser then opens. Every other kind asks the fragment to reload the log
 * list. Views, strings and the log file location all come from the fragment, so kind 0 does
 * nothing once the fragment has no context or view.
 */
package net.qualelio.openvpn.client.screens.sendlog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;

import java.io.File;

import net.qualelio.openvpn.client.R;

final class FeedbackClickListener
    implements View.OnClickListener
{
    /**
     * Owning fragment; it supplies the context, the view tree, the strings and the log file
     * location.
     */
    private final FeedbackFragment fragment;
    /**
     * FeedbackFragment.onViewCreated assigns 0 to the send button, 1 to the refresh button and 2
     * to the include-file checkbox.
     */
    private final int kind;

    FeedbackClickListener(
        FeedbackFragment feedbackFragment,
        int buttonKind)
    {
        kind =
            buttonKind;

        fragment =
            feedbackFragment;
    }

    @Override
    public void onClick(
        View v)
    {
        switch(kind)
        {
            case 0:
            {
                Context context =
                    fragment.getContext();

                View view =
                    fragment.getView();

                // Both are null before the view exists or after the fragment is detached, and the
                // tap is then ignored.
                if(context != null && view != null)
                {
                    TextView message =
                        view.findViewById(
                            R.id.send_log_message);

                    Intent intent =
                        new Intent(
                            Intent.ACTION_SEND);

                    AppCompatCheckBox includeFile =
                        view.findViewById(
                            R.id.send_log_include_file);

                    // The attachment is optional: when the box is unticked, the intent carries
                    // only text and no read grant.
                    if(includeFile.isChecked())
                    {
                        Uri uri = null;

                        // When logcat has not produced the file, uri stays null, and that null is
                        // still put as EXTRA_STREAM.
                        if(fragment.getLogFile(context).exists())
                        {
                            File logFile =
                                fragment.getLogFile(
                                    context);

                            // The authority must match a FileProvider declared as the package name
                            // plus ".files", and that provider must expose the cache directory
                            // that holds the log.
                            uri =
                                FileProvider.getUriForFile(
                                    context,
                                    context.getPackageName() + ".files",
                                    logFile);
                        }

                        intent.putExtra(
                            Intent.EXTRA_STREAM,
                            uri);

                        // Lets the chosen mail app read the attachment URI; setFlags replaces any
                        // flags set earlier on this intent.
                        intent.setFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        new String[]{
                            fragment.getString(
                                R.string.support_email)});

                    // The subject string is a format string, with the app name filled in as its
                    // argument.
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        fragment.getString(
                            R.string.feedback_email_subject,
                            fragment.getString(
                                R.string.app_name)));

                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        message.getText());

                    // The RFC 822 type narrows the chooser to apps that handle email messages.
                    intent.setType(
                        "message/rfc822");

                    try
                    {
                        context.startActivity(
                            Intent.createChooser(
                                intent,
                                fragment.getString(
                                    R.string.feedback_dialog_title)));
                    }
                    catch(ActivityNotFoundException e)
                    {
                        // Runs when no activity can take the chooser intent; the exception's
                        // message is shown as is.
                        Toast.makeText(
                            context,
                            e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            }

            // Refresh button: re-reads whatever logcat has written to the file so far.
            case 1:
                fragment.readLogFile();
                break;

            // Kind 2, the include-file checkbox, also lands here, so ticking or unticking it
            // reloads the list.
            default:
                fragment.readLogFile();
                break;
        }
    }
}
