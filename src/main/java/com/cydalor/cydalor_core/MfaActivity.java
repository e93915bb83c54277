/*
 * Runs the multi-factor sign-in steps that the server asks for, one screen section at a time. Each
 * server reply names the next step in its AUTHREQ node: MFQ for questions, EML for email, MFS for
 * choosing a delivery method, MFC for an access code, or MFP for a prompt request.
 * routeByAuthRequest records that step in currentMode and draws the matching section through
 * showMode. The Next button and the delivery buttons call submitCurrentStep, which collects the
 * input and starts an AuthChallengeTask. That task posts the step along with the MFABUNDLE from
 * the previous reply, and then continues the flow, finishes the login, opens settings, or returns
 * to the login screen. A static session timer is rebuilt in onResume from the time left since
 * onCreate, and it is cancelled in onPause and onDestroy.
 */
package com.cydalor.cydalor_core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Holds the state of the current step between server round trips, so a step can be redrawn after a
 * resume or a resend without a new request.
 */
public class MfaActivity extends BaseActivity {

    /**
     * Set to this in onCreate; listeners and the inner task use it for hiding the keyboard and
     * resolving colors.
     */
    Context activityContext;

    /**
     * The request in flight; each submit method assigns a new one, and onPostExecute or
     * onCancelled sets it back to null.
     */
    private AuthChallengeTask pendingTask = null;
    /**
     * The latest server reply, first taken from SharedData in onCreate. Each AuthChallengeTask
     * replaces it on its background thread, and the next task and routeByAuthRequest read it for
     * AUTHREQ, MFABUNDLE and the step data.
     */
    private String serverXml;
    /**
     * Decides what submitCurrentStep does; it is set from AUTHREQ, and also locally when the user
     * switches to the access-code or delivery screens.
     */
    private String currentMode;
    /**
     * Static, so one timer is shared by every instance of this activity; it is always cancelled
     * and then nulled together so a dead timer is never rescheduled.
     */
    private static Timer sessionTimer;
    /**
     * Filled by showChallengeQuestions; submitChallengeAnswers walks it to find each answer box by
     * its phraseId tag.
     */
    private ArrayList<ChallengeQuestion> questions = new ArrayList<>();
    private String deliveryTitle;
    /**
     * Access-code prompt taken from the PROMPT node of an MFC reply; when it is null,
     * showAccessCodePrompt falls back to a resource string. showResendOption reuses it.
     */
    private String promptText;
    /**
     * Kept between calls, so showDeliveryOptions("") from the resend link can rebuild the last
     * destinations without parsing again.
     */
    private ArrayList<DeliveryOption> emailOptions = new ArrayList<>();
    private ArrayList<DeliveryOption> smsOptions = new ArrayList<>();
    /**
     * Cleared to "" each time the delivery options are drawn, then filled from the tag of the
     * tapped destination button.
     */
    private String selectedDelivery;
    private String emailLabel;
    private String smsLabel;
    private String authCode;
    /**
     * "1" adds the have-access-code button and shows the resend area in delivery mode. It is read
     * from haveSAC only while null, so later replies do not change it, and the resend link forces
     * it to "1".
     */
    private String haveSac;
    /**
     * Last message dialog shown; onPause dismisses it.
     */
    private AlertDialog errorDialog = null;
    /**
     * Set once in onCreate; onResume subtracts the time elapsed since then from the session
     * timeout.
     */
    private long startTime;
    private String emailAddress;

    /**
     * Shows the email section and takes its title from the stored login feed rather than from
     * serverXml; routeByAuthRequest has already set currentMode to EML before calling this.
     */
    private void showEmailPrompt()
    {
        showMode("EML");
        SharedData e = (SharedData)getApplication();
        TextView textPlace = (TextView)findViewById(R.id.mfaTitle);
        textPlace.setText(e.getFeedValue("/APPFEED/MFA/PROMPT/text()"));
    }

    /**
     * Reached either from an MFC reply or from the have-access-code button. It sets currentMode
     * itself, so Next submits a code even though no server reply asked for MFC.
     */
    private void showAccessCodePrompt()
    {
        currentMode = "MFC";
        showMode("MFC");
        SharedData e = (SharedData)getApplication();
        TextView textPlace = (TextView)findViewById(R.id.mfaTitle);
        if (promptText == null) {
            promptText = getResources().getString(R.string.access_code_prompt);
        }
        textPlace.setText(promptText);
        SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
        // Only a stored "switchedOff" unchecks the switch; any other stored value leaves it
        // checked, which restores the choice saved after the last completed login.
        tg.setChecked(!"switchedOff".equals(AppStorage.accessPref(this, "get", "rememberThisDeviceSwitch", "")));
        //set the behaviour for clicking on labels to toggle the switch
        ((TextView)findViewById(R.id.rememberDeviceLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
                tg.setChecked(!tg.isChecked());
            }
        });
        // Showing Next again is needed because showDeliveryOptions sets it to GONE and
        // showProgress makes it invisible.
        Button nsB = (Button)findViewById(R.id.nextButton);
        nsB.setText(this.getString(R.string.submit_code));
        nsB.setVisibility(View.VISIBLE);
        nsB.setClickable(true);
        // Add the listener for resend code
        showResendOption();
    }

    /**
     * Hides Next and shows the spinner; every submit calls this before its task starts, and
     * hideProgress reverses it in onPostExecute.
     */
    private void showProgress()
    {
        Button nsB = (Button)findViewById(R.id.nextButton);
        nsB.setVisibility(View.INVISIBLE);
        ProgressBar spi = findViewById(R.id.progressBar);
        spi.setVisibility(View.VISIBLE);
    }

    /**
     * Sends MFP with no step parameters; the task adds USERMENU=FULL for this mode.
     */
    private void requestMfaPrompt()
    {
        Map params = new HashMap<String,String>();
        showProgress();
        pendingTask = new MfaActivity.AuthChallengeTask("MFP", params);
        pendingTask.execute((Void)null);
    }

    /**
     * If any box is empty, it shows a dialog and returns before anything is sent. Otherwise each
     * answer is stored on its question and mapped by phraseId; for example, ids Q1 and Q2 give
     * params {Q1: first answer, Q2: second answer}.
     */
    private void submitChallengeAnswers()
    {   //we have all questions and answers on the screen so easy to gather the answers:
        View view = findViewById(R.id.challengeContainer);
        Map params = new HashMap<String,String>();
        String a;
        for(int i=0; i<questions.size(); i++){
            TextView tv = view.findViewWithTag(((ChallengeQuestion)(questions.get(i))).phraseId);
            // tv is null when no view in the container carries that phraseId as its tag.
            if(tv == null || tv.getText().toString().equals("")){
                errorDialog = UiUtils.showMessageDialog(this, "Please answer all questions", false);
                return;
            }
            a = tv.getText().toString();
            ((ChallengeQuestion)(questions.get(i))).answer = a;
            params.put(((ChallengeQuestion)(questions.get(i))).phraseId, a);
        }
        showProgress();//show it earlier so user can see signs of action
        pendingTask = new MfaActivity.AuthChallengeTask("MFQ", params);
        pendingTask.execute((Void)null);
    }

    /**
     * Sends the typed address under MFA_E with mode EML; submitCurrentStep has already rejected an
     * empty field.
     */
    private void submitEmail(){
        EditText eT = (EditText)findViewById(R.id.emailInput);
        emailAddress = eT.getText().toString();
        UiUtils.hideKeyboard(activityContext, eT);
        showProgress();
        Map params = new HashMap<String,String>();
        params.put("MFA_E", emailAddress);
        pendingTask = new MfaActivity.AuthChallengeTask("EML", params);
        pendingTask.execute((Void)null);
    }

    /**
     * selectedDelivery stays empty until a destination button is tapped after the options were
     * last drawn.
     */
    private void submitDeliveryMethod(){
        if (selectedDelivery.length() == 0) {
            errorDialog = UiUtils.showMessageDialog(this, "Please select where the Access Code should be sent.", false);
            return;
        }
        showProgress();
        Map params = new HashMap<String,String>();
        params.put("MFS_Deliver", selectedDelivery);
        pendingTask = new MfaActivity.AuthChallengeTask("MFS", params);
        pendingTask.execute((Void)null);
    }

    /**
     * Sends the typed code under MFS_Auth with mode MFC; no REMEMBER_DEVICE is sent, because the
     * task reads the switch only for MFQ, MFS and MFP.
     */
    private void submitAuthCode(){
        EditText eT = (EditText)findViewById(R.id.accessCodeInput);
        authCode = eT.getText().toString();
        UiUtils.hideKeyboard(activityContext, eT);
        showProgress();
        Map params = new HashMap<String,String>();
        params.put("MFS_Auth", authCode);
        pendingTask = new MfaActivity.AuthChallengeTask("MFC", params);
        pendingTask.execute((Void)null);
    }

    /**
     * Replaces any running timer. If the session is already inactive or no time is left, it goes
     * straight to login; otherwise it schedules a one-shot task. For example, a 300-second timeout
     * with 120 seconds gone since onCreate gives a delay of 180000 ms.
     */
    private void scheduleSessionTimeout(long delay){
        SharedData app = (SharedData)getApplication();
        app.ensureInitialized();
        try {
            if (sessionTimer != null){
                sessionTimer.cancel();
                sessionTimer = null;
            }

            // The check comes after the cancel, so an expired session leaves no timer behind.
            if(!app.isSessionActive() || delay <= 0){
                returnToLogin(getString(R.string.session_expired));
                return;
            }

            if(sessionTimer == null && app.isSessionActive()) {   //run timeout code if timer already not started
                sessionTimer = new Timer();
                //do the following when the timeout period ends
                TimerTask timeOutTask = new TimerTask() {
                    @Override
                    public void run() {
                        ((SharedData) getApplication()).setSessionActive(false);
                        // The timer cancels itself and clears the static field, so onPause and
                        // onDestroy find nothing left to stop.
                        if (sessionTimer != null) {
                            sessionTimer.cancel();
                            sessionTimer = null;
                        }
                        //>> check if this activity is running (foreground) & if yes do the intents, else do nothing:
                        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                        // Fills in the importance of this process. When the app is not in the
                        // foreground, only the session flag is cleared; the next onResume then
                        // sees an inactive session and goes to login through this same method.
                        ActivityManager.getMyMemoryState(myProcess);
                        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            returnToLogin(getString(R.string.session_expired));
                        }
                    }
                };

                sessionTimer.schedule(timeOutTask, delay);
            }
        } catch (Exception e){
            //report an unexpected error here:
            returnToLogin(getResources().getString(R.string.unexpected_error) + " (404)");
        }
    }

    /**
     * The message goes into SharedData and, when non-empty, into the intent as well. The task is
     * cleared so login is the only activity left, and this one finishes.
     */
    private void returnToLogin(String displayErrorMessage){
        Intent loginIntent = new Intent(this, LoginActivity.class);
        ((SharedData)getApplication()).setErrorMessage(displayErrorMessage);
        if(displayErrorMessage.length() > 0)
            loginIntent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", displayErrorMessage);
        // Flags needed to clear the task from the stack and make sure only the login activity is running in the task:
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * One security question; phraseId is both the tag of its answer box and the parameter key. The
     * fields start as "" so the deliveryType comparison in showChallengeQuestions works for
     * questions that are not email.
     */
    class ChallengeQuestion {
        String phraseId;
        String label;
        String answer;
        String deliveryType;
        public ChallengeQuestion()
        {
            this.phraseId = "";
            this.label = "";
            this.answer = "";
            this.deliveryType = "";
        }
    }

    /**
     * One destination; selectValue is sent as MFS_Deliver, and displayText is shown after the
     * email or SMS label.
     */
    class DeliveryOption {
        String selectValue;
        String displayText;
    }

    /**
     * With non-empty xml, it parses both destination lists and their labels again; with "" or null
     * it keeps the previous ones, which is the resend path. Tapping a destination submits at once,
     * so the Next button is hidden in this mode.
     */
    private void showDeliveryOptions(String xmlForm)
    {
        currentMode = "MFS";
        showMode("MFS");
        SharedData s = (SharedData)getApplication();
        TextView textPlace = (TextView)findViewById(R.id.mfaTitle);
        deliveryTitle = "Choose Delivery Method for Access Code (Click one)";
        textPlace.setText(deliveryTitle);
        textPlace.setTextColor(ContextCompat.getColor(activityContext,R.color.bank_text));
        textPlace.setAlpha(Float.parseFloat(activityContext.getString(R.string.title_alpha)));
        selectedDelivery = "";

        //get fresh delivery options if they are provided:

        if(xmlForm != null && xmlForm.length() > 0)
        {
            Document actualDoc = s.parseXml(xmlForm);
            emailOptions = new ArrayList<>();
            NodeList nl = s.getXPathNodes(actualDoc, "/APPFEED/MFA/EMLLIST/EMAIL");
            for (int i = 0; i < nl.getLength(); i++){
                DeliveryOption opt= new DeliveryOption();
                // XPath positions start at 1, so the loop index is shifted; for example, i=1 reads
                // EMAIL[2].
                opt.selectValue = s.getXPathText(actualDoc, "/APPFEED/MFA/EMLLIST/EMAIL[" + (i+1) + "]/eSelect/text()");
                opt.displayText = s.getXPathText(actualDoc, "/APPFEED/MFA/EMLLIST/EMAIL[" + (i+1) + "]/eDisplay/text()");
                emailOptions.add(opt);
            }

            smsOptions = new ArrayList<>();
            nl = s.getXPathNodes(actualDoc, "/APPFEED/MFA/SMSLIST/SMS");
            for (int i = 0; i < nl.getLength(); i++){
                DeliveryOption opt= new DeliveryOption();
                opt.selectValue = s.getXPathText(actualDoc, "/APPFEED/MFA/SMSLIST/SMS[" + (i+1) + "]/eSelect/text()");
                opt.displayText = s.getXPathText(actualDoc, "/APPFEED/MFA/SMSLIST/SMS[" + (i+1) + "]/eDisplay/text()");
                smsOptions.add(opt);
            }

            emailLabel = s.getXPathText(actualDoc, "/APPFEED/MFA/EMLLABEL/text()");
            smsLabel = s.getXPathText(actualDoc, "/APPFEED/MFA/SMSLABEL/text()");
        }

        //build delivery buttons
        LinearLayout deliveryOptionsLayout = (LinearLayout)findViewById(R.id.deliveryLayout);
        // Without clearing, each resend or redraw would add a second set of buttons.
        deliveryOptionsLayout.removeAllViews();//clean old content
        if (emailOptions.size() + smsOptions.size() > 0) {
            // The have-access-code button appears only when haveSac is "1" and at least one
            // destination exists.
            if (haveSac != null && haveSac.equals("1")){
                //if have access code bind a SAC button
                View mrow = LayoutInflater.from(this).inflate(R.layout.access_code_option_row, null);
                Button btn = mrow.findViewById(R.id.optionButton);
                btn.setText(this.getString(R.string.have_access_code));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the tapped button and switches to code entry locally, with no
                        // server request.
                        view.setVisibility(View.INVISIBLE);
                        showAccessCodePrompt();
                    }
                });
                //double the bottom padding of the "have access code" button row:
                LinearLayout cl = mrow.findViewById(R.id.optionContainer);
                cl.setPadding(cl.getPaddingLeft(), cl.getPaddingTop(), cl.getPaddingRight(), cl.getPaddingBottom() * 2);
                deliveryOptionsLayout.addView(mrow);
            }
            for (int i = 0; i < emailOptions.size(); i++) {
                View mrow = LayoutInflater.from(this).inflate(R.layout.delivery_option_row, null);
                Button btn = mrow.findViewById(R.id.optionButton);
                btn.setText(emailLabel + ": " + emailOptions.get(i).displayText);
                btn.setTag(emailOptions.get(i).selectValue); //store select value in the button tag
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Because currentMode is MFS here, submitCurrentStep calls
                        // submitDeliveryMethod. Hiding the button stops a second tap while the
                        // request runs.
                        selectedDelivery = view.getTag().toString();
                        view.setVisibility(View.INVISIBLE);
                        submitCurrentStep();
                    }
                });
                deliveryOptionsLayout.addView(mrow);
            }
            for (int i = 0; i < smsOptions.size(); i++) {
                View mrow = LayoutInflater.from(this).inflate(R.layout.delivery_option_row, null);
                Button btn = mrow.findViewById(R.id.optionButton);
                btn.setText(smsLabel + ": " + smsOptions.get(i).displayText);
                btn.setTag(smsOptions.get(i).selectValue); //store select value in the button tag
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedDelivery = view.getTag().toString();
                        view.setVisibility(View.INVISIBLE);
                        submitCurrentStep();
                    }
                });
                deliveryOptionsLayout.addView(mrow);
            }
        } else {
            // Shown when both lists are empty, so the user does not see a blank section with no
            // Next button.
            TextView ol = new TextView(this);
            TableRow.LayoutParams nparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ol.setLayoutParams(nparams);
            ol.setText("Unknown issue: no Access Code destinations found!!");
            ViewGroup.LayoutParams trparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deliveryOptionsLayout.addView(ol,0,trparam);
        }
        Button nsB = (Button)findViewById(R.id.nextButton);
        nsB.setVisibility(View.GONE);//hide the next button when it's in delivery mode

        // Hidden even though showMode("MFS") may have just shown it when haveSac is "1"; this
        // later call decides the final state.
        LinearLayout resendDiv = (LinearLayout)findViewById(R.id.resendLayout);
        resendDiv.setVisibility(View.GONE);
    }

    /**
     * Hides every section first, then shows only those for the new mode; an unmatched mode leaves
     * them all hidden. MFP shows nothing and starts a request instead.
     */
    private void showMode(String newMode)
    {
        TableLayout challengeLayout = (TableLayout)findViewById(R.id.challengeTable);
        challengeLayout.setVisibility(View.GONE);
        LinearLayout emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
        emailLayout.setVisibility(View.GONE);
        LinearLayout deliveryLayout = (LinearLayout)findViewById(R.id.deliveryLayout);
        deliveryLayout.setVisibility(View.GONE);
        LinearLayout acLayout = (LinearLayout)findViewById(R.id.accessCodeLayout);
        acLayout.setVisibility(View.GONE);
        LinearLayout resendDiv = (LinearLayout)findViewById(R.id.resendLayout);
        resendDiv.setVisibility(View.GONE);
        LinearLayout butDiv = (LinearLayout)findViewById(R.id.buttonLayout);
        butDiv.setVisibility(View.GONE);

        switch (newMode){
            case "EML":
                emailLayout.setVisibility(View.VISIBLE);
                break;
            case "MFS":
                deliveryLayout.setVisibility(View.VISIBLE);
                if (haveSac != null && haveSac.equals("1")){//if we have SAC then show the button container
                    resendDiv.setVisibility(View.VISIBLE);
                }
                break;
            case "MFC":
                acLayout.setVisibility(View.VISIBLE);
                resendDiv.setVisibility(View.VISIBLE);
                butDiv.setVisibility(View.VISIBLE);
                break;
            case "MFP":
                requestMfaPrompt();
                break;
            case "MFQ":
                challengeLayout.setVisibility(View.VISIBLE);
                butDiv.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Dispatches on currentMode. For EML and MFC, an empty field gets an inline error and focus
     * instead of a request; an unmatched mode does nothing.
     */
    private void submitCurrentStep(){
        switch (currentMode){
            case "MFQ":
                submitChallengeAnswers();
                break;
            case "EML":
                EditText eT = (EditText)findViewById(R.id.emailInput);
                if(eT.getText().toString().length() == 0) {
                    eT.setError(getString(R.string.error_field_required));
                    eT.requestFocus();
                }else
                {
                    submitEmail();
                }
                break;
            case "MFS":
                submitDeliveryMethod();
                break;
            case "MFC":
                EditText aT = (EditText)findViewById(R.id.accessCodeInput);
                if(aT.getText().toString().length() == 0) {
                    aT.setError(getString(R.string.error_field_required));
                    aT.requestFocus();
                }else
                {
                    submitAuthCode();
                }
                break;
            case "MFP":
                requestMfaPrompt();
                break;
        }
    }

    /**
     * Reverses showProgress; onPostExecute calls it on every result before deciding where to go.
     */
    private void hideProgress()
    {
        ProgressBar spi = findViewById(R.id.progressBar);
        spi.setVisibility(View.INVISIBLE);
        Button nsB = (Button)findViewById(R.id.nextButton);
        nsB.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the step from the latest reply, stores it as currentMode, and draws that step. Called
     * from onResume and after a 3000 result.
     */
    private void routeByAuthRequest()
    {
        SharedData s = (SharedData)getApplication();
        String mode = s.getXPathText(serverXml, "/APPFEED/MFA/AUTHREQ/text()");
        currentMode = mode;
        switch (mode){
            case "MFQ":
                showChallengeQuestions();
                break;
            case "EML":
                showEmailPrompt();
                break;
            case "MFS":
                // haveSAC is read only the first time delivery mode is reached, so the resend
                // link's "1" is not overwritten by later replies.
                if(haveSac == null)
                {
                    haveSac = s.getXPathText(serverXml, "/APPFEED/MFA/haveSAC/text()");
                }
                showDeliveryOptions(serverXml);//provides update if new delivery options come in from server
                break;
            case "MFC":
                // Taken from each MFC reply so showAccessCodePrompt and showResendOption show the
                // server's current prompt.
                promptText = s.getXPathText(serverXml, "/APPFEED/MFA/PROMPT/text()");
                showAccessCodePrompt();
                break;
            case "MFP":
                requestMfaPrompt();
                break;
        }
    }

    /**
     * Wires the resend link. Tapping it clears the typed code, forces haveSac to "1" so the
     * have-access-code button is drawn, and redraws the last destinations locally without a
     * request.
     */
    private void showResendOption()
    {
        TextView textPlace = (TextView)findViewById(R.id.mfaTitle);
        textPlace.setText(promptText);

        LinearLayout resendDiv = (LinearLayout)findViewById(R.id.resendLayout);
        resendDiv.setVisibility(View.VISIBLE);

        TextView resendBut = findViewById(R.id.resendButton);
        resendBut.setText(this.getResources().getString(R.string.resend_code));
        resendBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //clear the code and go back to choosing a delivery method
                EditText eT = findViewById(R.id.accessCodeInput);
                eT.setText("");
                UiUtils.hideKeyboard(activityContext, eT);
                haveSac = "1";
                LinearLayout resendDiv = findViewById(R.id.resendLayout);
                resendDiv.setVisibility(View.VISIBLE);
                showDeliveryOptions("");
            }
        });
    }

    /**
     * Parses serverXml again and rebuilds the question list. Each question gets a label row and an
     * answer row, and the remember-device switch is restored only when questions exist.
     */
    private void showChallengeQuestions()
    {
        showMode("MFQ");
        SharedData s = (SharedData)getApplication();
        Document actualDoc = s.parseXml(serverXml);

        NodeList nl = s.getXPathNodes(actualDoc, "/APPFEED/MFA/MFACHALLENGE/MFAPHRASEID");
        questions.clear();
        for (int i = 0; i < nl.getLength(); i++){
            Node nd = nl.item(i);
            // Skips any matched node that is not an MFAPHRASEID element.
            if(!nd.getNodeName().equals("MFAPHRASEID"))
                continue;
            ChallengeQuestion quiz = new ChallengeQuestion();
            quiz.phraseId = UiUtils.getNodeText(nd);
            // The label comes from the MFACHALLENGE whose MFAPHRASEID equals this id, with the id
            // placed inside single quotes in the expression.
            quiz.label = s.getXPathText(actualDoc, "/APPFEED/MFA/MFACHALLENGE[MFAPHRASEID='" + quiz.phraseId + "']/MFAPHRASELABEL/text()");

            // The MFA_E question is marked Email so its answer box gets an email keyboard below.
            if (quiz.phraseId.equals("MFA_E")){
                quiz.deliveryType = "Email";
            }
            questions.add(quiz);
        }
        // With two questions the title reads "questions"; with one it reads "question".
        String title = "Please answer the security question" + (questions.size()>1? "s": "");
        TextView textPlace = (TextView)findViewById(R.id.mfaTitle);
        textPlace.setText(title);
        textPlace.setTextColor(ContextCompat.getColor(activityContext,R.color.bank_text));
        textPlace.setAlpha(Float.parseFloat(activityContext.getString(R.string.title_alpha)));

        int currRowIndex = 0;
        TableLayout questionsTable = ( TableLayout )findViewById( R.id.challengeTable );
        questionsTable.setShrinkAllColumns(true);
        questionsTable.setStretchAllColumns(true);
        questionsTable.removeAllViews();
        if (questions.size() > 0) {
            for (int i = 0; i < questions.size(); i++) {
                TableRow qRow = new TableRow(this);
                TableRow.LayoutParams nparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                qRow.setLayoutParams(nparams);
                TextView qT = new TextView(this);
                qT.setText(questions.get(i).label);
                qT.setTextColor(ContextCompat.getColor(activityContext, R.color.bank_text));
                qT.setHorizontallyScrolling(false);
                qT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); //same size as the other inputs
                qRow.addView( qT );
                // currRowIndex rises twice per question, so question i has its label at row 2i and
                // its answer at row 2i+1; for example, i=1 gives rows 2 and 3.
                questionsTable.addView(qRow, currRowIndex++, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //add the answer box here below the row we just added:
                TableRow aRow = new TableRow(this);
                aRow.setLayoutParams(nparams);
                EditText aT = new EditText(this);
                aT.setMaxLines(1);
                aT.setLines( 1 );
                aT.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                aT.setInputType(InputType.TYPE_CLASS_TEXT);
                aT.setHorizontallyScrolling(false);
                // Ids start at 5000 plus the index, but answers are found by tag, not by id.
                aT.setId(i+5000);
                aT.setTag(questions.get(i).phraseId); //answer input boxes keep track of ANSWER view to question ID, using tags
                if(questions.get(i).deliveryType.equals("Email")){
                    aT.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                aRow.addView( aT );
                questionsTable.addView(aRow, currRowIndex++, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Restores the saved remember-device choice the same way the access-code screen does.
            SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
            tg.setChecked(!"switchedOff".equals(AppStorage.accessPref(this, "get", "rememberThisDeviceSwitch", "")));
            //set the behaviour for clicking on labels to toggle the switch
            ((TextView)findViewById(R.id.rememberDeviceLabel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
                    tg.setChecked(!tg.isChecked());
                }
            });
        }
        else {
            TableRow optionRow = new TableRow(this);
            TableRow.LayoutParams nparams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            optionRow.setLayoutParams(nparams);
            TextView ol = new TextView(this);
            ol.setText("Unknown issue: no challenge questions found!!");
            optionRow.addView( ol );
            TableLayout.LayoutParams trparam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            questionsTable.addView(optionRow, 0, trparam);
        }
    }

    /**
     * One server round trip per instance. The constructor runs on the UI thread, so it reads the
     * remember-device switch there; doInBackground then posts the form, and onPostExecute routes
     * on the result code.
     */
    public class AuthChallengeTask extends AsyncTask<Void, Void, Boolean> {

        private ErrorResponse error = null;
        private String mode;
        private boolean rememberDevice;
        private Map params;
        private String resultCode;

        AuthChallengeTask(String authMode, Map nrmmalParams) {
            mode = authMode;
            params = nrmmalParams;
            // Only MFQ, MFS and MFP read the switch; for EML and MFC, rememberDevice stays false
            // and REMEMBER_DEVICE is not sent.
            if(mode.equals("MFQ") || mode.equals("MFS") || mode.equals("MFP")) {
                rememberDevice = ((SwitchCompat) findViewById(R.id.rememberDeviceSwitch)).isChecked();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedData s = ((SharedData) getApplication());
            String url = s.getServiceUrl();
            String org = s.getOrg();
            String userName = s.getUserName();
            String password = s.getPassword();
            String ts = NetworkClient.getTimestamp();
            String auth = NetworkClient.signRequest(org, userName, ts);
            Map formData = new HashMap<String,String>();
            formData.put("APPID", "OFXAA");
            formData.put("ORG", org);
            formData.put("USERID", userName);
            formData.put("USERPASS", password);
            formData.put("CRED2", ts);
            formData.put("CRED3", auth);
            formData.put("UPDAWARE", "2");
            // MFABUNDLE is read from the reply before this request and carries the server's step
            // state forward; serverXml is replaced just below.
            formData.put("MFABUNDLE", s.getXPathText(serverXml, "/APPFEED/MFA/MFABUNDLE/text()"));//from server reply save and use
            formData.put("AUTHMODE", mode);
            for(Iterator<Map.Entry<String, String>> it = this.params.entrySet().iterator(); it.hasNext(); ){
                Map.Entry currElement = it.next();
                formData.put(currElement.getKey(), currElement.getValue());
            }
            if(rememberDevice)
                formData.put("REMEMBER_DEVICE","yes");
            if(mode.equals("MFP"))
                formData.put("USERMENU", "FULL");
            // Replaces the shared reply on the background thread; onPostExecute and
            // routeByAuthRequest read this new value.
            serverXml = NetworkClient.postForm(url, formData);

            // A reply that is empty or has no APPFEED returns false with error still null, which
            // leads to the generic message in onPostExecute.
            if (serverXml.length() > 0 && serverXml.contains("<APPFEED>")) {
                resultCode = s.getStatusCode(serverXml);
                // 0 means sign-in is complete, 3000 means another step follows, and 3100 means the
                // flow continues to settings. Any other code is parsed into an ErrorResponse.
                if (!resultCode.isEmpty() && (resultCode.equals("0") || resultCode.equals("3000") || resultCode.equals("3100"))) {
                    if(resultCode.equals("3000")){ //"3000" means MFA needs to continue
                      return true;
                    } else {
                        // The feed is stored for results 0 and 3100, so the getFeedValue calls in
                        // onPostExecute read this reply.
                        s.setLoginFeed(serverXml);
                        s.setLoginFeed(serverXml);
                        return true;
                    }
                } else {
                    error = new ErrorResponse(serverXml);
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            MfaActivity.this.pendingTask = null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new submit can start; the spinner is hidden before routing.
            MfaActivity.this.pendingTask = null;
            hideProgress();
            SharedData s = ((SharedData)getApplication());

            if (success) {
                // On 0, the user name is replaced by MEMBER, and the MFA key and device cookie are
                // saved or removed according to the switch. The feed is then loaded and parsed,
                // the timeout is saved, and the main web view opens.
                if(resultCode.equals("0")) {
                    String newUserName = s.getFeedValue("/APPFEED/MEMBER/text()");
                    s.setUserName( newUserName);
                    s.setMember( newUserName );
                    SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
                    if(tg.isChecked()){ //user indicates this device to be remembered
                        //store the MFA key and the device cookie:
                        String mfaKey = s.getFeedValue("/APPFEED/MFAKEY/text()");
                        AppStorage.setMfaKey(s, mfaKey, s.getUserName());
                        String devCookie = s.getFeedValue("/APPFEED/DEVICE_COOKIE/text()");
                        s.setDeviceCookie( devCookie );
                        AppStorage.setDeviceCookie(s, devCookie, s.getUserName());
                        AppStorage.accessPref(MfaActivity.this, "set", "rememberThisDeviceSwitch", "switchedOn");
                    } else {
                        //clear share prefs here in file (mfa & devcookie)
                        AppStorage.clearMfaKey(s, s.getUserName());
                        AppStorage.removeDeviceCookie(s, s.getUserName());
                        AppStorage.accessPref(MfaActivity.this, "set", "rememberThisDeviceSwitch", "switchedOff");
                    }
                    String loginMessage = s.getFeedValue("/APPFEED/ENVINFO/text()");
                    s.setEnvInfo(loginMessage);
                    String fullXML = serverXml;
                    s.setLoginFeed(fullXML);
                    s.loadLoginFeed(fullXML);
                    s.parseAccounts(fullXML);
                    s.parseMenu(fullXML);
                    s.parseSettings(fullXML);
                    s.setTimeout( s.getFeedValue( "/APPFEED/TIMEOUT/text()" ));//save timeout period
                    // The spinner is shown again so the screen shows activity while the next
                    // activity starts.
                    showProgress();
                    Intent mainIntent = new Intent(MfaActivity.this, CommonWebViewActivity.class);
                    startActivity(mainIntent);
                    finish();
                } else if(resultCode.equals("3000")){
                    // 3000 draws whichever step the new reply names.
                    routeByAuthRequest();
                } else if(resultCode.equals("3100")){
                    String newUserName = s.getFeedValue("/APPFEED/MEMBER/text()");
                    s.setUserName( newUserName);
                    s.setMember( newUserName );
                    SwitchCompat tg = (SwitchCompat)findViewById(R.id.rememberDeviceSwitch);
                    if(tg.isChecked()){ //user indicates this device to be remembered
                        //store the MFA key:
                        String mfaKey = s.getFeedValue("/APPFEED/MFAKEY/text()");
                        AppStorage.setMfaKey(s, mfaKey, s.getUserName());
                        AppStorage.accessPref(MfaActivity.this, "set", "rememberThisDeviceSwitch", "switchedOn");
                    } else {
                        //clear the stored MFA key
                        AppStorage.clearMfaKey(s, s.getUserName());
                        AppStorage.accessPref(MfaActivity.this, "set", "rememberThisDeviceSwitch", "switchedOff");
                    }
                    s.setTimeout( s.getFeedValue( "/APPFEED/TIMEOUT/text()" ));//save timeout period
                    showProgress();
                    //move to the settings page:
                    Intent loginIntent = new Intent(MfaActivity.this, SettingsActivity.class);
                    loginIntent.putExtra(getString(R.string.intent_prefix) + ".Source", "login");
                    loginIntent.putExtra(getString(R.string.intent_prefix) + ".WhichSetting", "any");
                    loginIntent.putExtra(getString(R.string.intent_prefix) + ".ServerXML", s.getServerXml());
                    startActivity(loginIntent);
                    finish();
                }
            } else {
                // On failure, the message includes the error code when an ErrorResponse exists.
                // Login is opened with CLEAR_TOP, but this activity is not finished here.
                String errMsg = (error != null?
                        error.getMessageText() + " (" + error.getCode() + ")" : "Unexpected error happened during challenge.");
                s.setErrorMessage(errMsg);
                Intent loginIntent = new Intent(MfaActivity.this, LoginActivity.class);
                loginIntent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", errMsg);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
            }
        }
    }

    /**
     * Limits the form width to formWidth only when the screen is wider. For example, formWidth 600
     * px on a 1080 px screen gives a 600 px container, while a 480 px screen keeps its layout
     * width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfa);
        activityContext = this;

        setToolbarTitle(null);//load toolbar

        //we override the width of the login form container rather that set a constant page size:
        DisplayMetrics m = getResources().getDisplayMetrics();
        int endWidth = (int)this.getResources().getDisplayMetrics().widthPixels;

        int enforcedW = (int)this.getResources().getDimensionPixelSize(R.dimen.formWidth);
        if(enforcedW < endWidth) {
            LinearLayout lLayout = (LinearLayout)findViewById(R.id.formContainer);
            ViewGroup.LayoutParams params = lLayout.getLayoutParams();
            params.width = enforcedW;
            lLayout.setLayoutParams(params);
        }

        //read all settings next:
        loadSettings();
        // An error passed in by the caller is shown as a dialog as soon as the screen opens.
        String errPopUpText = getIntent().getStringExtra(getString(R.string.intent_prefix) + ".EXTRA_DISPLAY_ERROR");
        if(errPopUpText != null && errPopUpText.length()>0){
            errorDialog = UiUtils.showMessageDialog(this, errPopUpText, false);
        }
        SharedData s = (SharedData)getApplication();
        // Seeds serverXml with the stored reply, which the first onResume then routes on.
        serverXml = s.getServerXml();

        // Set the listener for the Next button
        Button nsB = (Button)findViewById(R.id.nextButton);
        nsB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCurrentStep();
            }
        });

        TextView userName = (TextView)findViewById(R.id.userNameText);
        String uN = UiUtils.maskString(s.getUserName(), 3, '*');
        userName.setText(uN);

        // Start of the session countdown that onResume measures against.
        startTime= System.currentTimeMillis();
    }

    /**
     * Stops the shared timer so it cannot fire for an activity that no longer exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(sessionTimer != null){
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    /**
     * Dismisses any open dialog and cancels the timer; onResume reschedules the timer with the
     * time that remains.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(errorDialog != null)
            errorDialog.dismiss();

        if(sessionTimer != null){
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timeout seconds times 1000, minus the milliseconds elapsed since onCreate. For example,
        // 300 s with 310 s elapsed gives -10000, so scheduleSessionTimeout returns to login.
        long delta = ((SharedData)getApplication()).getTimeoutSeconds()*1000 - (System.currentTimeMillis() - startTime);
        scheduleSessionTimeout(delta);
        // Redraws the step from serverXml on every resume, including the first start; when AUTHREQ
        // is MFP, each resume sends a new prompt request.
        routeByAuthRequest();
    }
}
