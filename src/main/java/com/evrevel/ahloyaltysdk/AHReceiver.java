package com.evrevel.ahloyaltysdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AHReceiver extends BroadcastReceiver {
	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			SharedPreferences pref = context.getSharedPreferences("loyalty_pref", Context.MODE_PRIVATE);
			String campaignPkg = pref.getString("campaignPackage", null);

			// Only act if a campaign was saved
			if (campaignPkg != null) {
				// Got a new installed application?
				if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
					String packageName = intent.getData().toString();
					// Is this our desired package name?
					if (packageName.equals("package:" + campaignPkg)) {
						// Save the installed package name (the part after the "package:" scheme)
						String installedPkgName = packageName.substring(packageName.indexOf(':') + 1);
						pref.edit().putString("installed_pkg_name", installedPkgName)
								.commit();

						// Try to launch the installed application
						try {
							Intent campaignIntent = context.getPackageManager().getLaunchIntentForPackage(campaignPkg);
							campaignIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(campaignIntent);
						} catch (Exception e) {
							// Fails if the installed app has no launch Activity
						}

						// Now launch the service to make callback
						context.startService(new Intent(context, AHService.class));
					}
				}
			}
		}
	}
}
