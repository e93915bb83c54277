/*
 * Runs a deposit image capture requested through intent extras and hands the outcome back to the
 * caller as an activity result. onCreate reads a command and URL-encoded JSON parameters, from the
 * intent or from saved state after recreation. It parses them, then checks storage, the session
 * and camera and storage permissions before marking the activity ready. onResume then drives a
 * small state machine held in the static captureStatus and imagePath fields. It launches
 * DepositTakePictureActivity, and on a later resume either returns a downscaled Base64 PNG of the
 * captured file with its thumbnail id, or returns RESULT_CANCELED after deleting any leftover
 * file.
 */
package com.cydalor.cydalor_core;


import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;

public class DepositViewActivity extends BaseActivity
{
    protected Activity      activity;
    /**
     * command selects the action (capture_image_front, capture_image_back or show_history), and
     * parameters is the URL-encoded JSON that goes with it. Both are written in
     * onSaveInstanceState so a recreated activity parses the same request again.
     */
    protected String        command;
    protected String        parameters;
    
    /**
     * Static, so the values set by parseParams outlive this instance; thumbId, by contrast, is per
     * instance and is parsed again on every onCreate.
     */
    protected static String depositId;
    protected static String mbrAccount;
    protected String        thumbId;
    
    /**
     * Path of the captured image file, where null or empty means no image yet. It is static with
     * static accessors so it outlives this activity instance, and onCreate clears it only on a
     * fresh launch, not on a restore.
     */
    private static String   imagePath = null;
    
    /**
     * 0 means idle. onCreate turns 0 into -1 when permissions are already held, onResume puts it
     * back to 0 whenever it returns a result, and onResume treats the value 2 like 1.
     */
    protected static int    captureStatus = 0;
    
    /**
     * Filled only for capture_image_back, and it becomes null there when the JSON has no
     * rdcEndorse key.
     */
    protected static String rdcEndorse = "";

    // Capture status:
    // -1 Capture to be started
    //  1 Camera started
    //  3 Image ready to return to caller
    // -2 Capture canceled
    
    protected boolean       ready = false;
    
    /**
     * Set only for show_history, and when present it replaces the default toolbar title.
     */
    protected String title;
    protected String url;
    
    private Context context;
    private int dialogState = 0;
    /**
     * Kept so onPause can dismiss the parameter or storage error dialog.
     */
    private AlertDialog     errorDialog = null;

    private ProgressDialog  progressDialog;

    static protected String getImagePath()
    {
        return imagePath;
    }
    
    static protected void setImagePath(String path)
    {
        imagePath = path;
    }

    /**
     * Sets captureStatus to 1 before launching so the next onResume knows the camera was started.
     * Any command other than capture_image_back selects the front camera, and the choice is passed
     * under the intent-prefixed cameraWhich extra.
     */
    private void startCapture(String numbCommand, String jsonParams)
    {
        captureStatus = 1;
        final SharedData shared = (SharedData) getApplication();
        numbCommand = numbCommand.toLowerCase();
        String camera = numbCommand.equals("capture_image_back") ? "back" : "front";
        Intent intent = new Intent(activity, DepositTakePictureActivity.class);
        intent.putExtra(getString(R.string.intent_prefix) + ".cameraWhich", camera);
        startActivity(intent);
    }

    /**
     * Returns true when the URL-decoded parameters parse as JSON and hold every key the command
     * needs: depositId, mbracct and thumbId for either capture command, or title and url for
     * show_history. Any exception, including a null command, null parameters or a missing key, is
     * swallowed and gives false. An unrecognised command with valid JSON still gives true. The
     * comparison is case-insensitive, so "Capture_Image_Back" also reads rdcEndorse.
     */
    private boolean parseParams(String numbCommand, String jsonParams)
    {
        boolean parsed = false;

        try
        {
            JSONObject jsonObject = new JSONObject(URLDecoder.decode(jsonParams, "UTF-8"));

            if (numbCommand.toLowerCase().equals("capture_image_front"))
            {
                depositId = jsonObject.getString("depositId");
                mbrAccount = jsonObject.getString("mbracct");
                thumbId = jsonObject.getString("thumbId");
            }
            else
                if (numbCommand.toLowerCase().equals("capture_image_back"))
            {
                depositId = jsonObject.getString("depositId");
                mbrAccount = jsonObject.getString("mbracct");
                thumbId = jsonObject.getString("thumbId");
                rdcEndorse = jsonObject.optString("rdcEndorse",null);
            }
            else
                    if (numbCommand.toLowerCase().equals("show_history"))
                {
                    title = jsonObject.getString("title");
                    url = jsonObject.getString("url");
                }
            parsed = true;
        }
        catch (Exception e) {}

        return (parsed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deposit_view);

        context = this;
        activity = this;

        // After recreation the request comes from the saved bundle and imagePath is left alone, so
        // a photo taken while this activity was destroyed is still found by onResume.
        if (savedInstanceState != null)
        {
            command = savedInstanceState.getString("CurrentCommand");
            parameters = savedInstanceState.getString("CurrentParameters");
        }
        else
        {
            Intent intent = getIntent();
            String intentPrefix = getString(R.string.intent_prefix) + ".";
            command = intent.getStringExtra(intentPrefix + "depCommand");
            parameters = intent.getStringExtra(intentPrefix + "depParameters");
            
            // Clear image file
            imagePath = null;
        }
        
        // Parsing comes before the title because show_history supplies the title. A failed parse
        // still sets the default title, then shows a dialog and leaves ready false, so onResume
        // does nothing.
        boolean error = !parseParams(command, parameters);
        
        setToolbarTitle(title != null ? title : getString(R.string.deposit_title));
        
        if (error)
        {
            errorDialog = UiUtils.showMessageDialog(activity, "Error gathering deposit parameter(s)", true);
            return;
        }
        
        if (!hasStorage())
        {
            errorDialog = UiUtils.showMessageDialog(activity, "No storage for capturing images", true);
            return;
        }

        final SharedData shared = (SharedData) getApplication();
        shared.ensureInitialized();
        
        // Check if we have a valid session yet
        if (shared.getSessionStart() == null)
        {
            // Without a session the user is sent to LoginActivity, with the error message both
            // stored in SharedData and passed as an extra. FLAG_ACTIVITY_CLEAR_TOP removes
            // activities above an existing LoginActivity, and this one finishes.
            String messageString = getString(R.string.session_error) + " (401)";

            shared.setErrorMessage(messageString);
            
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", messageString);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            finish();
            return;
        }
        
        // ******** Ask for Runtime permissions ****************************************************
        //
        int camPerm = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
        int stgPerm = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any sum other than 0 means at
        // least one is missing. For example, a granted camera plus denied storage gives -1.
        if ((camPerm + stgPerm) != PackageManager.PERMISSION_GRANTED)
        {
            boolean showCamera = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA");
            boolean showStorage = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");

            // The rationale flag is true only after an earlier denial that was not permanent. In
            // that case the request waits for the user to tap OK on an indefinite snackbar.
            // Request code 123 is the one onRequestPermissionsResult matches.
            if ((showCamera) || (showStorage))
            {
                // Offer a reason for asking for permission
                final Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarAnchor), getResources().getString(R.string.permission_rationale), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                    }
                });
                // The snackbar text is enlarged and allowed eight lines so the long rationale
                // string fits.
                View snackView = snackbar.getView();
                TextView snackText = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
                snackText.setMaxLines(8);
                snackText.setTextSize(18.0f);
                snackbar.show();

            }
            else
            {
                // Ask for the permissions directly
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            }

        }
        else
        {
            // A nonzero status means a capture was already under way before recreation, so it is
            // kept for onResume to act on. Only an idle status is turned into -1, which makes
            // onResume start a capture.
            if (captureStatus == 0)
            {
                captureStatus = -1;
                ready = true;
            }
            else
                ready = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Dismissed here so the dialogs are not left attached to a window that is going away.
        if (errorDialog != null)
            errorDialog.dismiss();

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Counts granted entries. A denial whose rationale is now false, meaning the user chose
        // not to be asked again, stops the loop early and keeps granted below the total. For
        // example, a granted camera and denied storage give 1 of 2, and the checks below decide.
        if (requestCode == 123)
        {
            int granted = 0;

            for (int index = 0; index < permissions.length; index++)
            {
                String permission = permissions[index];
                if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                {
                    if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                        break;
                }
                else
                    granted += 1;
            }

            if (granted == grantResults.length)
            {
                // The activity was waiting for this answer with ready false, so readiness is set
                // here and the capture is started directly, setting captureStatus to 1.
                ready = true;
                startCapture(command, parameters);
            }
            else
            // from API 33 the storage permission is never granted, so the camera's alone counts
            if (android.os.Build.VERSION.SDK_INT >= 33
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                ready = true;
                startCapture(command, parameters);
            }
            else
            {
                // With permission refused the user can only dismiss. OK finishes without setting a
                // result, so the caller receives RESULT_CANCELED.
                final Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarAnchor), getResources().getString(R.string.permission_denied), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
                View snackView = snackbar.getView();
                TextView snackText = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
                snackText.setMaxLines(8);
                snackText.setTextSize(18.0f);
                snackbar.show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Nothing happens until ready. First, any status other than -1 or -2 falls back to -1 when
        // there is no thumbId or no image path, so a return from the camera with no file restarts
        // the capture. For example, status 1 with thumbId "t1" and imagePath null becomes -1, and
        // startCapture runs again.
        if (ready)
        {
            if ((captureStatus != -1) && (captureStatus != -2))
            {
                if (thumbId != null)
                {
                    if ((imagePath == null) || (imagePath.length() == 0))
                        captureStatus = -1;
                }
                else
                    captureStatus = -1;
            }

            if ((captureStatus == 3) && (imagePath != null) && (imagePath.length() > 0) && (thumbId != null))
            {
                // Open, read and compress the image file for return to host app
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                // Lower image resolution
                decodeOptions.inSampleSize = 16;
                // inSampleSize 16 keeps every 16th pixel in each direction, so a 4000 x 3000 photo
                // decodes to about 250 x 187. PNG is lossless and ignores the quality value 100,
                // and NO_WRAP keeps the Base64 on one line.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream);
                String imageEncoded = Base64.encodeToString(byteOutputStream.toByteArray(), Base64.NO_WRAP);

                // Clean up, and return base64 image to caller
                captureStatus = 0;
                (new File(imagePath)).delete();
                // The status and file are reset before finishing so a later launch does not pick
                // up this image.
                imagePath = null;
                
                Intent returnIntent = new Intent();
                returnIntent.putExtra("THUMBNAIL", imageEncoded);
                returnIntent.putExtra("THUMBNAIL_ID", thumbId);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                return;
            }
            
            // Status 1 or 2 gets here only with a thumbId and a non-empty image path, because the
            // check above turned the other cases into -1. The caller gets RESULT_CANCELED with no
            // thumbnail id.
            if ((captureStatus == 1) || (captureStatus == 2))
            {
                // Clean up, and return RESULT_CANCELED to caller
                captureStatus = 0;
                if ((imagePath != null) && (imagePath.length() > 0))
                {
                    (new File(imagePath)).delete();
                    imagePath = null;
                }
                
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
            else
                if (captureStatus == -1)
            {
                startCapture(command, parameters);
            }
            else
                    if (captureStatus == -2)
            {
                // Clean up, and return error to caller
                captureStatus = 0;
                if ((imagePath != null) && (imagePath.length() > 0))
                {
                    (new File(imagePath)).delete();
                    imagePath = null;
                }
                
                // Unlike the status 1 or 2 branch, this cancellation carries THUMBNAIL_ID.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("THUMBNAIL_ID", thumbId);

                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
            else
            {
                // Clean up, and return error to caller
                captureStatus = 0;
                if ((imagePath != null) && (imagePath.length() > 0))
                {
                    (new File(imagePath)).delete();
                    imagePath = null;
                }

                // Reached only by a status other than 1, 2, 3, -1 or -2, such as 0, with a thumbId
                // and an image path present.
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.capture_failed), Toast.LENGTH_SHORT);
                toast.show();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("THUMBNAIL_ID", thumbId);
                
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only the request is saved; the capture state lives in static fields and needs no saving.
        savedInstanceState.putString("CurrentCommand", command);
        savedInstanceState.putString("CurrentParameters", parameters);
    }

    /**
     * Checks only the app's internal files directory; external storage is not consulted.
     */
    boolean hasStorage()
    {
        File file = getFilesDir();
        return (file != null && file.isDirectory());
    }
}
