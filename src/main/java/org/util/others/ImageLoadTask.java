/*
 * Downloads one image off the UI thread, shows it and stores it as the saved background. The
 * caption text is captured when the task is built. doInBackground fetches the URL, skipping the
 * fetch when the URL is empty or equals curImageURL, and hands the bitmap to
 * MainActivity.main.setBackground. onPostExecute then shows a non-null result and calls saveImage,
 * which writes the file and records the URL and caption in preferences.
 */
package org.util.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bratebex.MainActivity;

/**
 * One instance handles one download; imageURL is only filled in by doInBackground, so saveImage
 * needs that step to have run first.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private String url;
    private String imageURL;
    private ImageView imageView;
    private Context context;
    private String curImageURL;
    private String captionStr;


    public ImageLoadTask(Context context,String url, ImageView imageView, TextView caption, String curImageURL) {
        this.url = url;
        this.imageView = imageView;
        this.context = context;
        this.curImageURL = curImageURL;
        // The caption is read here as a String, so later edits to the TextView do not change the
        // metadata that saveImage stores.
        this.captionStr = caption.getText().toString();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            if (url != null && !url.isEmpty()) {
                imageURL = url;
                // When the URL equals curImageURL nothing is fetched and null is returned, so
                // onPostExecute neither updates the view nor saves.
                if (imageURL != null && !imageURL.isEmpty() && !imageURL.equals(curImageURL)) {
                    URL urlConnection = new URL(imageURL);
                    HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    MainActivity.main.setBackground(bitmap);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            // Any network or decode failure falls through to return null, which onPostExecute
            // treats as "nothing loaded".
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        if (result != null) {
            imageView.setImageBitmap(result);
            // Only a bitmap that was actually downloaded is saved, under the fixed internal file
            // name "background".
            saveImage(context, result, "background");
        }
    }

    /**
     * Each call overwrites the private file imageName with the bitmap as JPEG at quality 90. It
     * then stores imageURL under "station_bg" and the captured caption under "metadata", so both
     * preference entries match the saved image.
     */
    public void saveImage(Context context, Bitmap b, String imageName) {
        try {
            FileOutputStream foStream = context.openFileOutput(imageName, Context.MODE_PRIVATE);

            b.compress(Bitmap.CompressFormat.JPEG, 90, foStream);

            foStream.close();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putString("station_bg", imageURL);
            ed.putString("metadata", captionStr);
            // commit writes synchronously; this normally runs on the UI thread from onPostExecute.
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
