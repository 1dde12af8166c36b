/*
 * Lets the user enter FTP server settings, tests them with a real connection and, when the test
 * succeeds, stores them and reports back to the caller. onCreate restores the last saved values
 * from the shared preferences file. The test_connection button runs ConnectionTest. It copies the
 * fields on the UI thread, then connects and lists a directory on a background thread, and
 * disconnects afterward when a connection is still open. Only a successful test writes the
 * settings and the FTP-enabled flag. Unless the screen was opened internally, that success also
 * finishes the activity with RESULT_OK carrying the requested operation.
 */
package com.dg.gtd.vp.ftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dg.gtd.vp.EntryPoint;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.sync.service.FtpService;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;

import java.io.IOException;
import java.text.ParseException;

public class FtpActivity extends FragmentActivity {

    final static private String TAG = "FtpActivity";
    
	private Spinner mMode;
	private EditText mPassword, mUsername, mHostname, mPort, mRemotedir;
	private TextView mResult;
	private String mOperation;
	/**
	 * True when launched with the internal-invocation extra; a successful test then keeps the
	 * screen open instead of returning a result.
	 */
	private boolean mInternalInvokation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp);
		
		mOperation = getIntent().getStringExtra("operation");
		mInternalInvokation = getIntent().getBooleanExtra(EntryPoint.INERNAL_INVOKATION, false);
		
		mResult = findViewById(R.id.result);
		mHostname = findViewById(R.id.hostname);
		mPort = findViewById(R.id.port);
		mMode = findViewById(R.id.mode);
		mUsername = findViewById(R.id.username);
		mPassword = findViewById(R.id.password);
		mRemotedir = findViewById(R.id.remotedir);
        
        SharedPreferences settings = getSharedPreferences(FtpService.PREF_FILE_NAME, MODE_PRIVATE);
        mHostname.setText(settings.getString("hostname", ""));
        mPort.setText(settings.getString("port", ""));
        // Mode is stored as the spinner position; position 1 is selected when nothing has been
        // saved yet.
        mMode.setSelection(settings.getInt("mode", 1));
        mUsername.setText(settings.getString("username", ""));
        mPassword.setText(settings.getString("password", ""));
        mRemotedir.setText(settings.getString("remotedir", ""));
        
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * This is a callback method linked to the button in the layout 'ftp.xml'
     */
    public void clickHandler(View view) {
    	// Only the test_connection button is handled; clicks from any other view routed here do
    	// nothing.
    	if(view.getId() == R.id.test_connection) {
    		new ConnectionTest().execute();
    	}
    }

    /**
     * doInBackground returns null on success and an error message otherwise; onPostExecute uses
     * that null to decide whether to save.
     */
    protected class ConnectionTest extends AsyncTask<Void, Void, String> {
  
        private ProgressDialog dialog;
        /**
         * Snapshots of the input fields, taken in onPreExecute on the UI thread so that
         * doInBackground never reads views.
         */
        String host;
        String port;
        int mode;
        String username;
        String password;
        String remotedir;
        
        @Override
        protected void onPreExecute() {
            host = mHostname.getText().toString();
            port = mPort.getText().toString();
            mode = mMode.getSelectedItemPosition();
            username = mUsername.getText().toString();
            password = mPassword.getText().toString();
            remotedir = mRemotedir.getText().toString();
            
        	mResult.setText("");
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            dialog = ProgressDialog.show(FtpActivity.this, "", FtpActivity.this.getText(R.string.connecting), true, false);
        }

        @Override
        protected String doInBackground(Void... args) {
            FileTransferClient ftp = null;
            try {
                FtpService ftpService = new FtpService(FtpActivity.this, null);
				ftp = ftpService.connect(host, port, mode, username, password, remotedir);
                // The listing makes the test run a real command after login, not just open the
                // connection.
                ftp.directoryList();
                //the connection params are OK, I should do disconnect from FTP
            } catch (FTPException e) {
                Log.e(TAG, "error: ", e);
                return "error: "+e.getMessage();
            } catch (IOException e) {
                Log.e(TAG, "error: ", e);
                return "error: "+e.getMessage();
            } catch (ParseException e) {
                Log.e(TAG, "error getting the current directory on the FTP server: ", e);
                return "error getting the current directory on the FTP server: "+e.getMessage();
			} finally {
                // Runs on success and failure alike. Errors while closing are swallowed so they
                // cannot replace the returned message.
                if (ftp != null && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            // Reached only when no exception occurred; null signals success to onPostExecute.
            return null;
        }

        protected void onPostExecute(String text) {
            // Dismissed only if it is still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (text == null) {
            	mResult.setText("Connected succesfully to FTP server");
                SharedPreferences settings = getSharedPreferences(FtpService.PREF_FILE_NAME, MODE_PRIVATE);
                // Settings are saved only here, after a successful test, so the stored values are
                // the ones that just connected.
                settings.edit().putBoolean(FtpService.PREF_FTP_ENABLED, true).commit();
                settings.edit().putString("hostname", host).commit();
                settings.edit().putString("port", port).commit();
                settings.edit().putInt("mode", mode).commit();
                settings.edit().putString("username", username).commit();
                settings.edit().putString("password", password).commit();
                settings.edit().putString("remotedir", remotedir).commit();
                
                if(!mInternalInvokation) {
                	/* The FTP connection is valid, so return
                	 * with the requested operation.
                	 */
    	            Intent returnIntent = new Intent();
    	            // Echoes the operation read in onCreate, which may be null, so the caller
    	            // knows which action to continue.
    	            returnIntent.putExtra("operation", mOperation);
    	            setResult(Activity.RESULT_OK, returnIntent);
                	finish();	
                }
            } else {
                // On failure nothing is saved and the screen stays open, showing the message.
                mResult.setText(text);
            }
        }
    }

}
