/*
 * Shows the names of one folder's entries in a plain list. getIntent packs the folder path into an
 * extra, and onCreate builds the list and its adapter. loadData is called by the parent's onResume
 * once a client exists; it lists the folder off the main thread and then fills the adapter.
 */
package com.dg.gtd.vp.dropbox.v2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the names of the entries in one Dropbox folder.
 */
public class FilesActivity extends DropboxActivity {

    private static final String EXTRA_PATH = "FilesActivity_Path";

    private ArrayAdapter<String> mAdapter;

    public static Intent getIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra(EXTRA_PATH, path);
        return filesIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        setContentView(list);
    }

    @Override
    protected void loadData() {
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        // The listing is a network call, so it runs in doInBackground, and the adapter is only
        // touched in onPostExecute on the main thread.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> names = new ArrayList<>();
                try {
                    for (Metadata entry : DropboxClientFactory.getClient().files().listFolder(path).getEntries()) {
                        names.add(entry.getName());
                    }
                } catch (DbxException e) {
                    // A failed listing is only logged; the empty list then still reaches
                    // onPostExecute and clears the screen.
                    Log.e(FilesActivity.class.getSimpleName(), "Failed to list folder.", e);
                }
                return names;
            }

            @Override
            protected void onPostExecute(List<String> names) {
                // Clearing first makes each resume replace the names instead of adding them a
                // second time.
                mAdapter.clear();
                mAdapter.addAll(names);
            }
        }.execute();
    }
}
