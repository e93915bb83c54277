/*
 * Shows a quarter-size preview of the check photo stored at DepositViewActivity's image path and
 * lets the user keep or retake it. Retake deletes the file, clears the shared path and reopens
 * DepositTakePictureActivity for the same side. Keep hides the Keep button, shows a spinner and
 * runs UploadTask, which posts the image with signed form fields and, when the reply's status is
 * zero, calls openDepositView. openDepositView then either stores the uploaded file length in
 * DepositMainActivity and closes, or sets DepositViewActivity.captureStatus and returns to that
 * screen. The choice depends on fromEntry, which onCreate derives from captureStatus before
 * changing it.
 */
package com.cydalor.cydalor_core;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;


public class DepositPreviewActivity extends BaseActivity {
    /**
     * Side from the ".cameraWhich" extra; "front" selects the front texts and the F flag, and any
     * other value is handled as the back.
     */
    private String cameraSide;
    private UploadTask uploadTask;
    /**
     * Kept so onPause can dismiss the dialog; it stays null until an upload fails.
     */
    private AlertDialog errorDialog = null;
    // Only the web capture (DepositViewActivity) sets its status to 1, and its previews to 2
    private boolean fromEntry;

    // Uploads the previewed check image for the given side
    private class UploadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set only when the reply contains "<APPFEED>" but its status code is not "0"; for an
         * empty reply or one without that tag it stays null, and onPostExecute then shows the
         * generic message.
         */
        private ErrorResponse error = null;
        Document document;
        String side;
        String response;

        /**
         * Runs off the main thread with sz[0] as the side. It builds the form, where CRED2 is a
         * timestamp and CRED3 signs the org and credential with it, adds PASSWITH and the image
         * file, uploads, and returns true only for an "<APPFEED>" reply with status "0".
         */
        @Override
        protected Boolean doInBackground(String... sz) {
            Boolean success = false;
            side = sz[0];

            SharedData app = (SharedData) getApplication();

            String url = app.getServiceUrl();
            String org = app.getOrg();
            String cred2 = NetworkClient.getTimestamp();
            String cred3 = NetworkClient.signRequest(org, app.getCredential(), cred2);
            Map<String, String> form_fields = new HashMap<>();
            form_fields.put("APPID", "OFXAA");
            form_fields.put("ORG", org);

            form_fields.put("USERKEY", app.getTicket());
            form_fields.put("CRED2", cred2);
            form_fields.put("CRED3", cred3);
            form_fields.put("UPDAWARE", "1");
            form_fields.put("RQMODE", "RDCMOBILE");
            String is_front = "F";

            // Any side other than "front" is sent as FB=B.
            if (side.equals("front")) {
                is_front = "F";
            } else {
                is_front = "B";
            }
            String image_path = DepositViewActivity.getImagePath();
            // fromEntry picks which screen's account and deposit id are sent; account 123, deposit
            // 45 and the front side give "RDC_ACTION=UPLOAD&MBRACCT=123&DEPOSITID=45&FB=F".
            String pass_with = "RDC_ACTION=UPLOAD&MBRACCT=" + (fromEntry ? DepositMenuActivity.memberAccount : DepositViewActivity.mbrAccount)
                    + "&DEPOSITID=" + (fromEntry ? DepositMenuActivity.depositId : DepositViewActivity.depositId) + "&FB=" + is_front;
            form_fields.put("PASSWITH", pass_with);
            Map<String, String> form_files = new HashMap<>();
            form_files.put("upload_file", image_path);
            response = NetworkClient.uploadFiles(url, form_fields, form_files);

            // A reply without the "<APPFEED>" marker fails without building an ErrorResponse.
            if (response.length() > 0 && response.contains("<APPFEED>")) {
                String status_code = app.getStatusCode(response);
                // The reply is parsed and applied to the shared app state only on a zero status.
                if (!status_code.isEmpty() && status_code.equals("0")) {
                    document = app.parseXml(response);
                    app.applyResponse(response);
                    success = true;
                } else {
                    error = new ErrorResponse(response);
                    success = false;
                }
            } else {
                success = false;
            }

            return success;
        }

        /**
         * Runs on the main thread and shows Keep again so a failed upload can be retried; on
         * success it continues to openDepositView(true), otherwise it shows the server message
         * with its code, such as "text (15510)".
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ((ProgressBar)findViewById(R.id.progressBar_upload)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.button_keep)).setVisibility(View.VISIBLE);

            SharedData app = (SharedData) getApplication();
            String message = "";
            if (result) {
                openDepositView(true);
            } else { // error
                if (error != null) {
                    String code = error.getCode();
                    message = error.getMessageText() + " (" + code + ")";
                    // For code 15510 the message is also stored in SharedData and the user is sent
                    // to LoginActivity with the activities above it cleared; the dialog call below
                    // still runs afterwards.
                    if (code.equals("15510")) {
                        ((SharedData) getApplication()).setErrorMessage(message);
                        Intent i = new Intent(DepositPreviewActivity.this, LoginActivity.class);
                        i.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", message);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                } else {
                    message = "Unknown error occurred uploading after preview";
                }
                errorDialog = UiUtils.showMessageDialog(DepositPreviewActivity.this, message, false);
            }
        }
    }

    /**
     * Click handler for both buttons, told apart by view id.
     */
    public void onClickCheckPreview(View view) {
        if (view.getId() == R.id.button_retake) {
            // Retake removes the current image file and clears the shared path before it reopens
            // the camera for the same side, then finishes so this preview doesn't stay on the back
            // stack.
            String file_path = DepositViewActivity.getImagePath();
            File file = new File(file_path);
            file.delete();
            DepositViewActivity.setImagePath("");

            Intent intent = new Intent(DepositPreviewActivity.this, DepositTakePictureActivity.class);
            intent.putExtra(getString(R.string.intent_prefix) + ".cameraWhich",cameraSide);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.button_keep) {
            // Keep stays hidden while the upload runs, so a second tap can't start another
            // UploadTask for the same image; onPostExecute and openDepositView show it again.
            Button button = (Button)findViewById(R.id.button_keep);
            button.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar_upload);
            progressBar.setVisibility(View.VISIBLE);
            uploadTask = new UploadTask();
            uploadTask.execute(cameraSide);
        }
    }

    /**
     * Sets the title and instructions for the side, decodes the image at inSampleSize 4, so a
     * 1600x1200 capture is shown as 400x300, and works out fromEntry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_preview);

        Intent myIntent = getIntent();
        cameraSide = myIntent.getStringExtra(getString(R.string.intent_prefix) + ".cameraWhich");

        String titleText = "";
        String instructions = "";
        if (cameraSide.equals("front")) {
            titleText = "Verify Front of Check";
            instructions = "Front of Check: ";
        } else { // back
            titleText = "Verify Back of Check";
            instructions = "Back of Check: ";
        }

        TextView message = (TextView) findViewById(R.id.textView_message);
        setToolbarTitle(titleText);
        instructions = instructions + "If image is acceptable select \"Keep\", otherwise \"Retake\". If the image is over- or under-exposed try retaking the image where there is more light.";
        message.setText(instructions);

        ImageView imgView = (ImageView) findViewById(R.id.imageView_check);
        String imagePath = DepositViewActivity.getImagePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        imgView.setImageBitmap(bitmap);
        // Read before the assignment below. A status of 1 or 2 selects the path back to
        // DepositViewActivity and moves the status to 2; any other value, such as the -2 set by
        // the camera's Back, selects the entry path.
        fromEntry = DepositViewActivity.captureStatus != 1 && DepositViewActivity.captureStatus != 2;
        if (!fromEntry) {
            DepositViewActivity.captureStatus = 2;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses an error dialog left from a failed upload when the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resets the spinner and the Keep button, then leaves by one of two paths chosen by fromEntry.
     */
    public void openDepositView(boolean uploadSuccess) {
        ((ProgressBar)findViewById(R.id.progressBar_upload)).setVisibility(View.GONE);
        ((Button)findViewById(R.id.button_keep)).setVisibility(View.VISIBLE);

        if (fromEntry) {
            // back to the entry screen, which counts this side as uploaded
            long length = uploadSuccess ? new File(DepositViewActivity.getImagePath()).length() : 0;
            if (cameraSide.equals("front")) {
                DepositMainActivity.frontUploadedLength = length;
            } else {
                DepositMainActivity.backUploadedLength = length;
            }
            finish();
            return;
        }
        // Status 3 marks a successful upload and 1 a failed one; CLEAR_TOP with SINGLE_TOP brings
        // back an existing DepositViewActivity on the stack instead of stacking a new one.
        int capture_status = 1;

        if (uploadSuccess) {
            capture_status = 3;
        } else {
            capture_status = 1;
        }
        DepositViewActivity.captureStatus = capture_status;
        Intent intent = new Intent(DepositPreviewActivity.this, DepositViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
