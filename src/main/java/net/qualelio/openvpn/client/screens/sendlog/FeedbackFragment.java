/*
 * Shows the app's recent logcat output and lets the user mail it along with a message. When the
 * view is created, any old log file in the cache directory is deleted and a logcat process is
 * started that writes into it. The file's lines are then loaded into a RecyclerView. The send,
 * refresh and include-file controls get FeedbackClickListener instances, which call back into
 * getLogFile and readLogFile. The logcat process is kept in a field and destroyed with the view,
 * so logging to the file lasts only while the screen's view exists.
 */
package net.qualelio.openvpn.client.screens.sendlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.screens.legal.LicenseAdapter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackFragment extends BaseFragment
{
    public static final Logger LOGGER =
        LoggerFactory.getLogger(
            FeedbackFragment.class);

    /**
     * The logcat child process started in onViewCreated; it is null before that and after
     * onDestroyView.
     */
    private Process logcatProcess;

    /**
     * The one place that defines the log path, shared with FeedbackClickListener for the
     * attachment: the cache directory plus the app name and ".log", so the name follows the app
     * name string.
     */
    public final File getLogFile(Context context)
    {
        return new File(
            context.getCacheDir(),
            getString(
                R.string.app_name) + ".log");
    }

    @Override
    public void onCreateOptionsMenu(
        Menu menu,
        MenuInflater inflater)
    {
        // Clearing first drops items contributed elsewhere, so only this fragment's menu shows.
        // The callback fires only because onViewCreated calls setHasOptionsMenu(true).
        menu.clear();
        inflater.inflate(
            R.menu.send_feedback_menu,
            menu);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // The base class's returned view is discarded; the layout inflated below is returned
        // instead.
        super.onCreateView(
            inflater,
            container,
            savedInstanceState);

        if(getActivity() != null)
        {
            // The host activity must be an AppCompatActivity; any other host throws
            // ClassCastException at this cast.
            ActionBar actionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();

            if(actionBar != null)
            {
                actionBar.show();
            }
        }

        return inflater.inflate(
            R.layout.fragment_feedback,
            container,
            false);
    }

    @Override
    public void onViewCreated(
        View view,
        Bundle savedInstanceState)
    {
        Context context =
            getContext();

        if(context != null)
        {
            setHasOptionsMenu(true);

            // delete the old log file and let logcat write into it anew
            File file =
                getLogFile(
                    context);

            try
            {
                if(file.exists())
                {
                    file.delete();
                }

                // logcat runs as a separate process and keeps writing into the file after this
                // returns. "-v time" prefixes each line with a timestamp, and "*:D" keeps debug
                // level and above for every tag. The arguments go apart, since the file's name
                // holds the app name's space.
                logcatProcess = Runtime.getRuntime()
                    .exec(
                        new String[]{
                            "logcat",
                            "-f",
                            file.getAbsolutePath(),
                            "-v",
                            "time",
                            "*:D"});
            }
            catch(IOException e)
            {
                // Setup continues after a failed start; the list stays empty unless a log file
                // exists.
                LOGGER.error(
                    "Unable to write logcat to file.",
                    e);
            }

            RecyclerView logList =
                view.findViewById(
                    R.id.send_log_list);

            // A fixed size lets RecyclerView skip re-measuring itself when its content changes.
            logList.setHasFixedSize(
                true);

            LinearLayoutManager servers =
                new LinearLayoutManager(
                    context);

            logList.setLayoutManager(
                servers);

            // logcat writes in the background, so this first read may find no file yet, or only
            // part of the output; the refresh button reads the file again.
            readLogFile();

            ImageButton sendMessage =
                view.findViewById(
                    R.id.send_message);

            // Each null check lets a layout without that control still work; kind 0 sends, while
            // kinds 1 and 2 both reload the list in FeedbackClickListener.
            if(sendMessage != null)
            {
                sendMessage.setOnClickListener(
                    new FeedbackClickListener(
                        this,
                        0));
            }

            Button refreshLogs =
                view.findViewById(
                    R.id.refresh_logs);

            if(refreshLogs != null)
            {
                refreshLogs.setOnClickListener(
                    new FeedbackClickListener(
                        this,
                        1));
            }

            AppCompatCheckBox includeFile =
                view.findViewById(
                    R.id.send_log_include_file);

            if(includeFile != null)
            {
                includeFile.setOnClickListener(
                    new FeedbackClickListener(
                        this,
                        2));
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Stops logcat so it no longer writes to the cache file once the view is gone; nulling the
        // field makes a repeated call a no-op.
        if(logcatProcess != null)
        {
            logcatProcess.destroy();
            logcatProcess = null;
        }

        super.onDestroyView();
    }

    /**
     * Reloads the list from the whole log file on each call and attaches a new adapter. It returns
     * without change when there is no context, no view, no list, or no file yet. Read errors are
     * logged and not thrown.
     */
    public final void readLogFile()
    {
        try
        {
            Context context =
                getContext();

            if(context == null)
            {
                return;
            }

            View view =
                getView();

            if(view == null)
            {
                return;
            }

            RecyclerView logList =
                view.findViewById(
                    R.id.send_log_list);

            if(logList == null)
            {
                return;
            }

            File file =
                getLogFile(
                    context);

            if(!file.exists())
            {
                return;
            }

            List<String> lines;

            FileInputStream stream = null;

            try
            {
                // The reader wraps this stream, so closing the stream in finally also releases the
                // reader's source; bytes are decoded with the platform default charset.
                stream =
                    FileUtils.openInputStream(
                        file);

                String line;

                BufferedReader lineReader =
                    new BufferedReader(
                        new InputStreamReader(
                            stream));

                lines =
                    new ArrayList<>();

                line =
                    lineReader.readLine();

                // Every line becomes one row in file order, empty lines included; readLine strips
                // the line terminators.
                while(line != null)
                {
                    lines.add(
                        line);

                    line =
                        lineReader.readLine();
                }

            }
            finally
            {
                IOUtils.closeQuietly(
                    stream);
            }

            // The lines reach the LicenseAdapter through its public licenses field, which is set
            // before the adapter is attached.
            LicenseAdapter licenseAdapter =
                new LicenseAdapter(
                    1);

            licenseAdapter.licenses =
                lines;

            logList.setAdapter(
                licenseAdapter);

        }
        catch(IOException e)
        {
            LOGGER.error(
                "Unable to read the log file.",
                e);
        }
    }
}
