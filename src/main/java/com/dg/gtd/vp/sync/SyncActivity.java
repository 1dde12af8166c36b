/*
 * Shows a sync run as a growing list of step rows above a shared progress bar. On the first
 * onStart with a network connection it starts a LegacySyncManager. Without a connection it shows a
 * dialog whose button finishes the activity. The manager calls publishProgress with ProgressUpdate
 * objects and calls onSyncPostExecute when it ends or is cancelled. Cancel stops the task, and
 * Close or Back finish the activity once it is closable.
 */
package com.dg.gtd.vp.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.commons.network.NetworkUtils;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.sync.legacy.LegacySyncManager;

public class SyncActivity extends Activity {
	
    private static final String TAG = SyncActivity.class.getSimpleName();
    private LinearLayout mStepsView;
    private ProgressBar mProgressBar;
	/**
	 * Null until the first connected onStart. It also serves as the guard against starting a
	 * second sync.
	 */
	private LegacySyncManager mSyncManager;
	private static final int NO_CONNECTION = 1;
	private Button mCancelBtn;
    private Button mCloseBtn;
    private LayoutInflater layoutInflater;
    /**
     * Set only by onSyncPostExecute. Until then, Back is ignored.
     */
    private boolean mClosable;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_progress);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mScrollView = findViewById(R.id.scroll_view);
        mStepsView = findViewById(R.id.steps);
        mProgressBar = findViewById(R.id.slider);
        mCancelBtn = findViewById(R.id.btn_cancel);
        mCloseBtn = findViewById(R.id.btn_close);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the activity returns to the foreground; only the first
        // run starts a LegacySyncManager, which goes on until it ends.
        if (mSyncManager != null) {
            return;
        }
        if (NetworkUtils.isConnected(this)) {
        	String operation = getIntent().getStringExtra("operation");
        	// For a reset, the stored previous sync time is cleared before the manager reads it in
        	// doInBackground.
        	if (DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName().equals(operation)) {
            	// if operation is a reset then clear also all local timestamps
            	AbstractSyncManager.clearSyncTimestamps(this);
            }
        	String cloudService = getIntent().getStringExtra("CLOUDING_SERVICE");
        	// The CLOUDING_SERVICE extra must name a DgtIntent.CloudingService constant, because
        	// valueOf throws on a null or unknown name.
        	mSyncManager = new LegacySyncManager(this, DgtIntent.CloudingService.valueOf(cloudService));
            mSyncManager.execute();
        } else {
        	// No manager is created here, so the next onStart checks the connection again.
        	showDialog(NO_CONNECTION);
        }
    }

	/** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
    	
    	// Only NO_CONNECTION has a dialog, and any other id gets null.
    	if (id != NO_CONNECTION) {
    		return null;
    	}
    	
		final AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
		builder.setTitle(getString(R.string.common_no_connection)) //
				.setIcon(android.R.drawable.ic_dialog_alert) //
                .setMessage(getString(R.string.common_use_different_connection)) //
                .setCancelable(false) //
                .setPositiveButton(getString(R.string.common_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    	SyncActivity.this.finish();
                    }
                });
        return builder.create();
    }

	/**
	 * Called in response to a call to {@link AbstractSyncManager#onPostExecute(Boolean)}.
	 * 
	 * @param result
	 *            whether the sync succeeded
	 */
	public void onSyncPostExecute(final Boolean result) {
		// Swaps the buttons and makes Back work. This runs for success, failure and cancel alike.
		mCancelBtn.setEnabled(false);
		mCloseBtn.setEnabled(true);
		mClosable = true;
		// On failure no result is set, so the caller gets the Activity default, RESULT_CANCELED.
		if (result) {
			setResult(RESULT_OK, getIntent());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the sync is running.
		if (mClosable) {
			finish();
		}
	}

    protected void publishProgress(final ProgressUpdate... values) {
		for (ProgressUpdate progress : values) {
			// The background thread may change a step's status before its NEW update is shown
			// here, so a row is added the first time a step is seen, whatever its status.
			if (progress.viewId == -1) {
				// A row's id is the child count before it is added, so rows are numbered 0, 1, 2
				// in order. The third step gets id 2, and storing that id on the shared
				// ProgressUpdate lets later updates find the row.
				LinearLayout stepView = (LinearLayout) layoutInflater.inflate(R.layout.sync_step_row, null);
				stepView.setId(mStepsView.getChildCount());
				progress.viewId = stepView.getId();
				TextView titleView = stepView.findViewById(R.id.step_title);
				titleView.setText(progress.title);
				mStepsView.addView(stepView);
				// The bar is shared by all steps and is reset whenever a new row appears.
				mProgressBar.setProgress(0);
				mScrollView.fullScroll(View.FOCUS_DOWN);
			}
			if (progress.status == ProgressUpdate.UPDATE) {
				mProgressBar.setMax(progress.max);
				mProgressBar.setProgress(progress.progress);
			} else if (progress.status == ProgressUpdate.COMPLETE) {
				// A completed step fills the bar by setting its maximum and position both to 1.
				mProgressBar.setMax(1);
				mProgressBar.setProgress(1);
				LinearLayout stepView = mStepsView.findViewById(progress.viewId);
				ImageView image = stepView.findViewById(R.id.step_result_icon);
				image.setImageResource(R.drawable.btn_check_on);
			} else if (progress.status == ProgressUpdate.FAILED) {
				// A failure enables Close but does not set mClosable, so Back stays ignored until
				// onSyncPostExecute.
				mCancelBtn.setEnabled(false);
				mCloseBtn.setEnabled(true);
				LinearLayout stepView = mStepsView.findViewById(progress.viewId);
				ImageView image = stepView.findViewById(R.id.step_result_icon);
				image.setImageResource(R.drawable.indicator_input_error);
				stepView.findViewById(R.id.error_msg).setVisibility(View.VISIBLE);
				TextView errorMsg = stepView.findViewById(R.id.error_msg);
				errorMsg.setText(progress.errorMsg);
			} else if (progress.status == ProgressUpdate.CANCELLED) {
				mCancelBtn.setEnabled(false);
				mCloseBtn.setEnabled(true);
				LinearLayout stepView = mStepsView.findViewById(progress.viewId);
				ImageView image = stepView.findViewById(R.id.step_result_icon);
				image.setImageResource(android.R.drawable.ic_delete);
			}
		}
	}

    public void clickHandler(final View view) {
    	if (view.getId() == R.id.btn_cancel) {
    		mCancelBtn.setEnabled(false);
    		// cancel(true) interrupts the worker thread. AsyncTask then calls onCancelled instead
    		// of onPostExecute.
    		mSyncManager.cancel(true);
    	} else if (view.getId() == R.id.btn_close) {
            finish();
    	}
    }

}
