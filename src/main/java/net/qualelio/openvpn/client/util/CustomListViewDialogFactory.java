package net.qualelio.openvpn.client.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class instantiates a custom Dialog window
 * with Listview.
 */
public class CustomListViewDialogFactory {
    /**
     * Builds a single-choice list dialog. Tapping an item passes it to the receiver and closes the
     * dialog. Cancel closes it without notifying the receiver.
     */
    public static AlertDialog getCustomListViewDialogInstance(final Context context,
                                               final CustomListViewDialogReceiver customListViewDialogReceiver,
                                               final String title,
                                               final ArrayList<Object> arrayListWithItems
                                               ) {
        return getCustomListViewDialogInstance(context, customListViewDialogReceiver, title, arrayListWithItems, 0);
    }

    /**
     * The same dialog with the item at selectedIndex checked at first.
     */
    public static AlertDialog getCustomListViewDialogInstance(final Context context,
                                               final CustomListViewDialogReceiver customListViewDialogReceiver,
                                               final String title,
                                               final List<?> arrayListWithItems,
                                               final int selectedIndex
                                               ) {
        //Custom Dialog in ListView:
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        final ArrayAdapter<Object> arrayAdapter =
                new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);

        // Items are shown in list order using their toString.
        for(Object item: arrayListWithItems)
            arrayAdapter.add(item);

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        //We need access to dialog variable in inner class below, that's why
        //we need to make this final.
        final AlertDialog dialogInstance = alertDialogBuilder.create();

        // Created after the dialog exists because the click listener dismisses dialogInstance.
        final ListView listView = new ListView(context);

        // Single choice list
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(arrayAdapter);

        // Preselect the chosen element
        listView.setItemChecked(selectedIndex, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            //If the listview is pressed, select the pressed item
            //and dismiss the dialog instance which is located "around" the list view.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                arrayAdapter.getItem(position);
                // Checking the tapped row first makes getCheckedItemPosition return this position,
                // so the receiver gets the tapped item.
                listView.setItemChecked(position, true);

                customListViewDialogReceiver.onCustomListViewDialogItemClickReceived(
                        listView.getAdapter().getItem(listView.getCheckedItemPosition()));

                dialogInstance.dismiss();
            }

        });

        // The list becomes the dialog's content. This must happen before the dialog is shown.
        dialogInstance.setView( listView );

        return dialogInstance;
    }

    public interface CustomListViewDialogReceiver {
        void onCustomListViewDialogItemClickReceived(Object itemSelectedFromListView);
    }
}
