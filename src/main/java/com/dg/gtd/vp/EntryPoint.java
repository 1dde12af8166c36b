package com.dg.gtd.vp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dg.android.common.IntentUtility;
import com.dg.common.constant.DgtIntent;
import com.dg.common.constant.DgtVersion;
import com.dg.gtd.vp.dropbox.DropboxProvider;
import com.dg.gtd.vp.sync.SyncActivity;
import com.dg.gtd.vp.sync.service.FtpService;
import com.dg.gtd.vp.util.ApplUtility;

/**
 * Routes a request by its CLOUDING_SERVICE and operation extras to the matching provider screen,
 * then passes that screen's result back to the caller.
 */
public class EntryPoint extends FragmentActivity {

	private static final int DIALOG_GTD_UPDATE = 1;
	static final String TAG = EntryPoint.class.getSimpleName();
	public static final String INERNAL_INVOKATION = "INERNAL_INVOKATION";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// If the app answering com.dg.gtd.MAIN is older than this version, only the update dialog
		// is shown and nothing is routed.
		boolean reqVer = IntentUtility.isRequiredVersion(this, 
				new Intent("com.dg.gtd.MAIN"), DgtVersion.DGT_GTD_MIN_VERSION);
		if(!reqVer){
			prepareDialog(this, DIALOG_GTD_UPDATE)
						.show(getSupportFragmentManager(), EntryPoint.TAG);
		}
		else if(ApplUtility.isWriteStoragePermissionRequired(this)
				|| ApplUtility.isReadStoragePermissionRequired(this)){
			// Storage permissions are granted on Welcome before any request is routed.
			startActivity(new Intent(this, Welcome.class));
		}
		else{
			performOperation(getIntent());
		}
	}
	
	/**
	 * Missing credentials turn any request into AUTHENTICATE. The original request stays in
	 * getIntent() and is run again from onResume once authentication returns.
	 */
	protected void performOperation(Intent intent){
		
		boolean errorFound = false;

		String cloudingSvc = intent.getStringExtra("CLOUDING_SERVICE");
		String operation = intent.getStringExtra("operation");
		boolean isInternalInvocation = intent.getBooleanExtra(INERNAL_INVOKATION, false);
		Intent targetIntent = new Intent();
		
		// The target sees the same internal-invocation flag as this request.
		targetIntent.putExtra(INERNAL_INVOKATION, intent.getBooleanExtra(INERNAL_INVOKATION, false));

		if (DgtIntent.CloudingService.Dropbox.name().equals(cloudingSvc)){
			// Implicit authenticate if token not available(first launch).
			if(!DropboxProvider.hasToken(this) || isInternalInvocation)
				operation = DgtIntent.Operation.AUTHENTICATE.getOperationName();

			targetIntent.setAction("com.dg.gtd.vp.dropbox.MAIN");
			if(DgtIntent.Operation.AUTHENTICATE.getOperationName().equals(operation)){
				// An external caller that already has a token gets its own request echoed back as
				// RESULT_OK, and no provider screen is started.
				if(DropboxProvider.hasToken(this) && !isInternalInvocation){
					// OK, if authenticated this request goes as such back to
					// gtd-to-app instead of just popping in often and bypassing it.	
					setResult(RESULT_OK, intent);
					finish();
					// No further processing required.
					return;
				}
				// else, no action required. Proceed to auth.
			}
			else if(DgtIntent.Operation.BACKUP.getOperationName().equals(operation)){
				targetIntent.putExtra("file_name", intent.getStringExtra("file_name"));
				targetIntent.putExtra("zip_required", intent.getBooleanExtra("zip_required", false));
			}
			else if(DgtIntent.Operation.RESTORE.getOperationName().equals(operation)){
				targetIntent.putExtra("file_name", intent.getStringExtra("file_name"));
			}
			else if(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName().equals(operation)){
				// Nothing for now.
			}
			else if(DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName().equals(operation)
					|| DgtIntent.Operation.SYNCHRONIZE.getOperationName().equals(operation)){
				// This is a fresh intent, so the action and the internal-invocation extra set
				// above are dropped. Operation and service are added again below.
				targetIntent = new Intent(this, SyncActivity.class);
			}
			else if(DgtIntent.Operation.SYNC_SETTINGS.getOperationName().equals(operation)){
				// Handled by the target action as is.
			}
			else{
				errorFound = true;
			}
		}
		else if (DgtIntent.CloudingService.FTP.name().equals(cloudingSvc)){
			SharedPreferences prefs = getSharedPreferences(FtpService.PREF_FILE_NAME, 
					MODE_PRIVATE);
			// Implicit authenticate if not enabled.
			if(!prefs.getBoolean(FtpService.PREF_FTP_ENABLED, false))
				operation = DgtIntent.Operation.AUTHENTICATE.getOperationName();

			targetIntent.setAction("com.dg.gtd.vp.ftp.MAIN");
			if(DgtIntent.Operation.AUTHENTICATE.getOperationName().equals(operation)){
				// Unlike Dropbox, an internal invocation does not force authentication here; only
				// a disabled FTP setting does.
				if(prefs.getBoolean(FtpService.PREF_FTP_ENABLED, false) && !isInternalInvocation){
					// OK, if authenticated this request goes as such back to
					// gtd-to-app instead of just popping in often and bypassing it.	
					setResult(RESULT_OK, intent);
					finish();
					// No further processing required.
					return;
				}
				// else, no action required. Proceed to auth.
			}
			else if(DgtIntent.Operation.BACKUP.getOperationName().equals(operation)){
				targetIntent.putExtra("file_name", intent.getStringExtra("file_name"));
				targetIntent.putExtra("zip_required", intent.getBooleanExtra("zip_required", false));
			}
			else if(DgtIntent.Operation.RESTORE.getOperationName().equals(operation)){
				targetIntent.putExtra("file_name", intent.getStringExtra("file_name"));
			}
			else if(DgtIntent.Operation.GET_RESTORE_FILES.getOperationName().equals(operation)){
				// Nothing for now.
			}
			else if(DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName().equals(operation)
					|| DgtIntent.Operation.SYNCHRONIZE.getOperationName().equals(operation)){
				targetIntent = new Intent(this, SyncActivity.class);
			}
			else if(DgtIntent.Operation.SYNC_SETTINGS.getOperationName().equals(operation)){
				// Handled by the target action as is.
			}
			else{
				errorFound = true;
			}
		}
		else{
			Toast.makeText(this, "Value Pack: Invalid operation", Toast.LENGTH_LONG).show();
			errorFound = true;
		}

		// The operation may be the forced AUTHENTICATE rather than the one requested. Its id
		// becomes the request code.
		if(!errorFound){
			targetIntent.putExtra("operation", operation);
			targetIntent.putExtra("CLOUDING_SERVICE", cloudingSvc);

			DgtIntent.Operation op = DgtIntent.Operation.operationLookup(operation);
			startActivityForResult(targetIntent, op.getOperationId());
		}
		else{
			// Finishing without setResult gives the caller RESULT_CANCELED. An unknown operation
			// for a known service ends here without a toast.
			finish();
		}
	}


	/**
	 * Returns null for any id other than DIALOG_GTD_UPDATE.
	 */
	public static DialogFragment prepareDialog(final Activity activity, int id){
		
		switch (id) {
		case DIALOG_GTD_UPDATE:
			return new UpdateDialogFragment();
		}
		
		return null;
	}

	/**
	 * The update dialog. The fragment manager takes only a public static fragment class, which it
	 * can recreate.
	 */
	public static class UpdateDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			// The dialog cannot be cancelled, so the user must pick a button, and both
			// buttons finish the activity. The fragment sets its own flag on the dialog.
			setCancelable(false);
			AlertDialog dialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.download_gtd)
				.setMessage(R.string.download_update)
				.setCancelable(false)
				.setPositiveButton(R.string.update_vp, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent downloadIntent = IntentUtility
								.getMarketDownloadIntent("com.dg.gtd.android.lite");
							startActivity(downloadIntent);
							activity.finish();
						}
					})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						}).create();
			
			return dialog;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		String originallyRequestedOp = getIntent().getStringExtra("operation");
		// Only an AUTHENTICATE result the caller did not ask for itself leaves the activity open, so
		// that onResume reruns the original request. If credentials are still missing, the rerun
		// forces AUTHENTICATE again.
		if(data != null && DgtIntent.Operation.AUTHENTICATE.getOperationName().equals(
				data.getStringExtra("operation"))
				// make sure auth-ed not again.
				&& !data.getStringExtra("operation").equals(originallyRequestedOp)){
			// Authentication over, continue as actual request isn't over yet
			// and was waiting for this to complete: onResume, which follows, runs it.
		}
		else{
			// Any other result is passed on to the caller unchanged.
			setResult(resultCode, data);
			finish();
		}
	}
}
