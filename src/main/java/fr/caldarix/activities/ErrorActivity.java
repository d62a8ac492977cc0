/*
 * Shows a crash report. The text in the "error" extra, which ExceptionHandler fills, goes into
 * errorTextView; with no extras the view keeps its layout text.
 */
package fr.caldarix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fr.caldarix.R;

public class ErrorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		TextView textView = (TextView) findViewById(R.id.errorTextView);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			textView.setText(extras.getString("error"));
		}
	}
}
