/*
 * Shows whether a Dropbox access token is present and, once one is, runs the backup, restore or
 * restore-file-listing transfer named by the launching intent's "operation" extra. onCreate wires
 * the login, browse and unlink buttons and reads the operation. onResume switches the views by
 * token presence and starts the transfer at most once per activity instance. loadData fills the
 * account labels from a background account lookup. On back, a linked session returns the operation
 * to the caller as RESULT_OK, and for a file listing it also returns the list that was given to
 * the download task.
 */
package com.dg.gtd.vp.dropbox.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.dropbox.DropboxDownload;
import com.dg.gtd.vp.dropbox.DropboxProvider;
import com.dg.gtd.vp.dropbox.DropboxUpload;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.util.ArrayList;

public class UserActivity extends DropboxActivity {
/**
 * Created only for GET_RESTORE_FILES, so it stays null for other operations. The same list
 * instance is passed to DropboxDownload and later put into the result in onBackPressed.
 */
private ArrayList<String> mFileList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Dropbox OAuth flow with the app key. The token check in onResume
                // decides afterward whether the linked views appear.
                Auth.startOAuth2Authentication(UserActivity.this, getString(R.string.app_key));
            }
        });
        findViewById(R.id.files_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(FilesActivity.getIntent(UserActivity.this, ""));
            }
        });
        findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DropboxProvider.removeToken(UserActivity.this.getApplicationContext());
                // Calls onResume directly so that the same token check, now finding no token,
                // swaps the screen back to the logged-out views.
                UserActivity.this.onResume();
            }
        });
        // Null when the activity is opened without an operation; onResume then only updates the
        // views.
        mOperation = getIntent().getStringExtra("operation");
    }
    private String mOperation;
    /**
     * Set before the transfer begins, so a later resume, such as after returning from the login
     * flow, does not start a second upload or download.
     */
    private boolean mTransferStarted;

    @Override
    protected void onResume() {
        super.onResume();
        if (DropboxProvider.hasToken(getApplicationContext())) {
            findViewById(R.id.login_button).setVisibility(View.GONE);
            findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            findViewById(R.id.type_text).setVisibility(View.VISIBLE);
            findViewById(R.id.unlink_button).setEnabled(true);
            findViewById(R.id.files_button).setEnabled(true);
            // the transfer runs once, not again on each resume
            if(mOperation != null && !mTransferStarted) {
            	mTransferStarted = true;
            	// Operations are compared by name. An unrecognised name still sets
            	// mTransferStarted, but no task is started.
            	if(mOperation.equals(DgtIntent.Operation.BACKUP.getOperationName())) {
		            String fileToUpload = this.getIntent().getStringExtra("file_name");
		            // Defaults to false when the caller omits zip_required.
		            boolean upZip = this.getIntent().getBooleanExtra("zip_required", false);
		            new DropboxUpload(this, new File(fileToUpload), upZip, DropboxClientFactory.getClient()).execute();
            	}
            	else if(mOperation.equals(DgtIntent.Operation.RESTORE.getOperationName())) {
		            String fileToRestore = this.getIntent().getStringExtra("file_name");
		            // Restore passes null for the list; only GET_RESTORE_FILES hands a list to the
		            // task.
		            new DropboxDownload(this, new File(fileToRestore), DgtIntent.Operation.RESTORE, null, DropboxClientFactory.getClient()).execute();
            	}
            	else if(mOperation.equals(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName())) {
            		mFileList = new ArrayList<String>();
            		new DropboxDownload(this, null, DgtIntent.Operation.GET_RESTORE_FILES, mFileList, DropboxClientFactory.getClient()).execute();
            	}
            }
        } else {
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.email_text).setVisibility(View.GONE);
            findViewById(R.id.name_text).setVisibility(View.GONE);
            findViewById(R.id.type_text).setVisibility(View.GONE);
            findViewById(R.id.unlink_button).setEnabled(false);
            findViewById(R.id.files_button).setEnabled(false);
        }
    }

    @Override
    protected void loadData() {
        // Looks up the account through GetCurrentAccountTask. On success the three labels are
        // filled; on failure only a log entry is written and the labels keep their current text.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                ((TextView) findViewById(R.id.name_text)).setText(result.getName().getDisplayName());
                ((TextView) findViewById(R.id.type_text)).setText(result.getAccountType().name());
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();
    }
	@Override
	public void onBackPressed() {
		// Without a token no result is set here, so the caller gets any earlier result or, by
		// default, RESULT_CANCELED.
		if (DropboxProvider.hasToken(getApplicationContext())) {
	        // Reuses the launching intent, so its file_name and other extras travel back with the
	        // result.
	        Intent returnIntent = this.getIntent();
	        returnIntent.putExtra("operation", mOperation);
	        // The null check comes first because mOperation is null when no operation was
	        // requested.
	        if(mOperation != null && mOperation.equals(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName())) {
	        	returnIntent.putStringArrayListExtra(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName(), mFileList);
	        }
	        setResult(Activity.RESULT_OK, returnIntent);
        }
	    super.onBackPressed();
	}
}
