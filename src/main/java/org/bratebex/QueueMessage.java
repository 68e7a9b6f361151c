/*
 * Composes a queue message. Logged-in users without a first name see a profile picture fetched
 * from a remote URL built from fbID, and everyone else sees the default person drawable. Sending
 * stores the text in MainActivity.queueMsgs and passes it to rtapi.sendMessage, while cancelling
 * clears it and stops loading. Both actions close the screen even if they fail.
 */
package org.bratebex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

public class QueueMessage extends Activity {

	EditText msgsTV;
	ImageView picture;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queue_message);
		
		msgsTV  = (EditText) findViewById(R.id.queue_text);
		picture = (ImageView) findViewById(R.id.personImage);
		if(MainActivity.main.logged && (MainActivity.main.firstname==null||MainActivity.main.firstname.isEmpty())){
			// The picture is fetched synchronously inside onCreate; any failure is printed and
			// leaves the image empty.
			try {
				URL imgUrl = new URL("https://graph.facebook.com/" + MainActivity.main.fbID + "/picture?type=large");
				InputStream in = (InputStream) imgUrl.getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				picture.setImageBitmap(bitmap);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
        } else { 
			try {
				picture.setBackgroundDrawable(getResources().getDrawable(R.drawable.person));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		} catch (Exception e) {
			MainActivity.main.displayMessage("Error in Queue: "+e.getMessage());
		}
	}
	
	public void cancel(View vie) {
		try{
			MainActivity.queueMsgs = "";
			MainActivity.main.stopLoading3();
		} catch (Exception e) {
			Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
		finish();
	}
	
	public void queue (View vie) {
	try{
			// The text is stored before sending, so MainActivity.queueMsgs holds it even if
			// sendMessage throws.
			MainActivity.queueMsgs = msgsTV.getText().toString();
			MainActivity.main.rtapi.sendMessage(msgsTV.getText().toString());
	} catch (Exception e) {
		Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();			
	} 
	finish();
	}
}
