/*
 * Shows a start screen that first gets external-storage permissions and then lets the user open
 * Dropbox or FTP setup through EntryPoint. Each onResume disables both service buttons and shows
 * the permission button, then enables the service buttons again only once write and read
 * permissions are both held. Button taps go to clickHandler, which builds an EntryPoint intent
 * marked as an internal invocation.
 */
package com.dg.gtd.vp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.util.ApplUtility;

public class Welcome extends AppCompatActivity
{
	private Button mDropboxBtn;
	private Button mFtpBtn;
	private Button mPermissionBtn;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.setTheme(R.style.AppCompatThemeDarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		mDropboxBtn =  findViewById(R.id.btn_dropbox);
		mFtpBtn = findViewById(R.id.btn_ftp);
		mPermissionBtn = findViewById(R.id.btn_grant_permission);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Buttons are reset on every resume, so a permission revoked while paused locks them
		// again.
		mPermissionBtn.setVisibility(View.VISIBLE);
		mDropboxBtn.setEnabled(false);
		mFtpBtn.setEnabled(false);

		// Only one permission is requested per pass, and read is asked for only once write is
		// granted.
		if (ApplUtility.isWriteStoragePermissionRequired(this))
		{
			ApplUtility.requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					"write external storage");
		}
		else if (ApplUtility.isReadStoragePermissionRequired(this))
		{
			ApplUtility.requestPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, "read external storage");
		}
		else
		{
			mPermissionBtn.setVisibility(View.GONE);
			mDropboxBtn.setEnabled(true);
			mFtpBtn.setEnabled(true);
		}
	}

	public void clickHandler(View view)
	{
		Intent intent = new Intent(this, EntryPoint.class);
		boolean launchActivity = true;

		switch (view.getId())
		{
			case R.id.btn_dropbox:
				// For internal Dropbox calls, EntryPoint forces AUTHENTICATE anyway, so this
				// operation matches what it would run.
				intent.putExtra("CLOUDING_SERVICE", DgtIntent.CloudingService.Dropbox.name());
				intent.putExtra("operation", DgtIntent.Operation.AUTHENTICATE.getOperationName());
				intent.putExtra(EntryPoint.INERNAL_INVOKATION, Boolean.TRUE);
				break;

			case R.id.btn_ftp:
				intent.putExtra("CLOUDING_SERVICE", DgtIntent.CloudingService.FTP.name());
				// EntryPoint keeps SYNC_SETTINGS only when FTP is enabled in its preferences and
				// otherwise switches to AUTHENTICATE.
				intent.putExtra("operation", DgtIntent.Operation.SYNC_SETTINGS.getOperationName());
				intent.putExtra(EntryPoint.INERNAL_INVOKATION, Boolean.TRUE);
				break;

			case R.id.btn_grant_permission:
				// This button only asks again for missing permissions and opens no activity.
				launchActivity = false;

				if (ApplUtility.isWriteStoragePermissionRequired(this))
				{
					ApplUtility.requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							"write external storage");
				}
				else if (ApplUtility.isReadStoragePermissionRequired(this))
				{
					ApplUtility.requestPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE,
							"read external storage");
				}
				break;

			default:
				launchActivity = false;
				break;
		}

		if (launchActivity)
		{
			startActivity(intent);
		}
	}
}
