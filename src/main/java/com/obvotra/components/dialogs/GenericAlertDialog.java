/*
 * Shows a one-button informational AlertDialog and logs its message under the INVENTORY tag.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.obvotra.components.R;

public class GenericAlertDialog {

	public static void alert(String title,String message,Context context) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		// An empty title leaves the dialog untitled; a null title throws NullPointerException
		// here.
		if (!title.equals(""))
			bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton(context.getString(R.string.ok2), null);
		Log.d("INVENTORY", "Showing alert dialog: " + message);
		bld.create().show();
	}

}
