/*
 * Runs the app's start screen and gets the rest of the app ready through shared GlobalVars state:
 * data folders, the bundled database, the microphone sample rate, the text-to-speech engine and
 * the paid or free app ID. onCreate does the one-time setup, and checkFirstRun must come before
 * the database reads that follow it. Each onResume reads the purchase flag again and calls
 * getNumFeedback, whose async server reply fills NumFeedbackT and SystemMessage before
 * showNumFeedback updates the badge and the banner. Text-to-speech setup runs as a chain of
 * callbacks: checkTtsAvailability, onActivityResult, onInit, then the install, wait and recheck
 * dialogs, which can loop until an English voice is found.
 */
package com.welrelio.ie101;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101V1.IESettingsActivity;
import com.welrelio.ie101V1.OnlineFeedbackActivity;
import com.welrelio.ie101V1.TestListActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLauncherActivity extends Activity implements TextToSpeech.OnInitListener{


    private int IE_STORE = 7;

    /**
     * Request code passed to startActivityForResult for the TTS data check; onActivityResult acts
     * only on results carrying this code.
     */
    private int MY_DATA_CHECK_CODE = 0;

    /**
     * Only ever set to false in this class, so the run-counter block in onCreate always runs.
     */
    private boolean mDBIsUpdating = false;
    /**
     * Set in onCreate when the run count reaches a prompt milestone, and cleared by the first
     * onResume that shows the dialog, so the prompt appears at most once per launch.
     */
    private boolean showReview = false;

    private int GetProButtonStatus = 0;

    /**
     * Feedback items the user has already opened, loaded from the database; the badge shows
     * NumFeedbackT minus this value.
     */
    private int NumFeedbackTViewed=0;
    /**
     * Server total of feedback items, set equal to the viewed count before each request so that
     * the badge reads zero until a reply arrives.
     */
    private int NumFeedbackT=0;

    private static final int ID_P1 = Menu.FIRST;
    private static final int ID_P2 = Menu.FIRST + 1;
    private static final int ID_P3 = Menu.FIRST + 2;

    private TextView txtFeedback;

    private TextView txtMessage;
    /**
     * Banner text; the server's IEMessage replaces this and it is rendered as HTML, while the
     * initial value only seeds the text comparison in showNumFeedback.
     */
    private String SystemMessage = "";
    private TextView txtMessageClose;
    /**
     * Filled from the reply's ExtraInfo and Action; tapping the banner opens an article only when
     * the action is 1 and this URL is not blank.
     */
    private String IEMessageURLWhenClick ="";
    private int IEMessageAction=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);

        GlobalVars.gLastTimeClickOnAd = 0;

        // Each path ends with a separator so file names can be appended directly; for a files dir
        // of /x/files the practice folder becomes /x/files/practices/.
        GlobalVars.gDataFolder = getApplicationContext().getFilesDir().getPath()+ File.separator;
        GlobalVars.gPracticeDataFolder = GlobalVars.gDataFolder + "practices" + File.separator ;
        GlobalVars.gTestDataFolder = GlobalVars.gDataFolder + "tests" + File.separator ;

        // mkdirs also creates missing parents and returns false when the folder already exists, so
        // ignoring its result is harmless on later launches.
        File dd = new File(GlobalVars.gPracticeDataFolder);
        dd.mkdirs();
        File d = new File(GlobalVars.gTestDataFolder);
        d.mkdirs();


        // Any exception from the TTS probe is swallowed so the rest of the screen setup still runs
        // without speech.
        try {
            checkTtsAvailability();
        } catch (Exception ex) {
        }


        Button btnDoATest = (Button)findViewById(R.id.buttonMainDoATest);
        Button btnReview = (Button)findViewById(R.id.buttonMainReview);
        Button btnSettings = (Button)findViewById(R.id.buttonMainSettings);

        txtMessage = (TextView)findViewById(R.id.textViewMainMessage) ;
        txtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtIEMessageClickHandler();
            }
        });
        txtMessageClose = (TextView)findViewById(R.id.textViewMainMessageClose);
        txtMessageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtMessageCloseHandler();
            }
        });

        // The placeholder is stored as both the field and the view text while the view stays
        // hidden; showNumFeedback reveals the banner only when a server message differs from the
        // current text, so a reply of "g'day!" would leave it hidden.
        SystemMessage = "G'day!";
        if (txtMessage!=null) {
            txtMessage.setText(SystemMessage);
            txtMessage.setVisibility(View.GONE);
        }
        if (txtMessageClose!=null) {
            txtMessageClose.setVisibility(View.GONE);
        }


        // The feedback badge stays hidden until a server reply gives a positive unviewed count.
        txtFeedback = (TextView)findViewById(R.id.textViewMainNumFeedback);
        if (txtFeedback!=null)
        {
            txtFeedback.setVisibility(View.GONE);
        }

        btnDoATest.setOnClickListener(mImageTakeATestListener);
        btnReview.setOnClickListener(mReviewListener);
        btnSettings.setOnClickListener(mImageSettingsListener);

        btnDoATest.setCompoundDrawablesWithIntrinsicBounds ( 0 , R.drawable.ic_mic_green , 0 , 0 ) ;
        btnReview.setCompoundDrawablesWithIntrinsicBounds ( 0 , R.drawable.ic_old_tests , 0 , 0 ) ;
        btnSettings.setCompoundDrawablesWithIntrinsicBounds ( 0 , R.drawable.ic_settings , 0 , 0 ) ;

        RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.RelativeLayoutMainLauncher);
        // The background is chosen once, from the orientation at creation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            layoutMain.setBackgroundResource(R.drawable.bg_horz);
        }
        else
        {
            layoutMain.setBackgroundResource(R.drawable.main_bg);
        }


        mDBIsUpdating=false;


        // Must run before the database reads below, because it copies the bundled database when it
        // is missing or its version is below 1.
        checkFirstRun();

        // A result of 0 means no rate produced a working recorder; the warning is shown and 8000
        // is used so later recording code still gets a valid rate.
        GlobalVars.gSampleRate = getMaxSampleRateSupport();
        if (GlobalVars.gSampleRate <= 0) {
            Toast.makeText(this, "Warning: Device does NOT support recording.", Toast.LENGTH_LONG).show();
            GlobalVars.gSampleRate = 8000;
        }

        // For users who have not rated, the launch count goes up by one, is saved only while it
        // stays below 100000, and sets showReview on launches 10, 30, 90 and 120; for example a
        // stored 9 becomes 10 and the dialog opens in onResume.
        showReview=false;
        if (!mDBIsUpdating) {
            IEDatabaseHandler db = new IEDatabaseHandler(this);
            boolean hasRated = db.hasAppReviewed();
            if (hasRated) {
                db.close();
            } else {
                int numruns = db.getNumTimesAppHasRun();
                numruns++;
                if (numruns<100000)
                {
                    db.updateNumTimesAppHasRun(numruns);
                }
                db.close();
                if (numruns==10 ||  numruns==30 ||numruns==90 ||numruns==120) {
                    showReview=true;
                }
            }
        }

        // Loads the user name, terms flag, purchase state and database version into GlobalVars;
        // gAppID is later sent to the server with each feedback request.
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        GlobalVars.gUserName = db.getUserName();
        GlobalVars.gHasShownTOU = db.hasTOUShown();

        if (db.hasTestsBought()==1) {
            GlobalVars.gAppID = GlobalVars.gAPP_UNLOCKED;
        }
        else
        {
            GlobalVars.gAppID = GlobalVars.gAPP_FREE;
        }


        GlobalVars.gDBVersion = db.getDBStringVersion();
        db.close();
    }

    /**
     * Opens IEArticleActivity with the server-supplied URL only when the reply set action 1 and a
     * non-blank URL; any other tap does nothing.
     */
    private void txtIEMessageClickHandler(){
        if (IEMessageAction==1 && IEMessageURLWhenClick.trim().length()>0) {
            Intent intent = new Intent(this, IEArticleActivity.class);
            intent.putExtra("URL", IEMessageURLWhenClick);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the dialog opens, so an exception while showing it, or a
        // later resume, does not bring it back.
        if (showReview) {
            showReview=false;
            try {
                showReviewDialog();
            } catch (Exception ex){

            }
        }
        // The purchase flag is read again on every resume, so the app ID sent in getNumFeedback
        // matches the current database.
        IEDatabaseHandler db = new IEDatabaseHandler(this);

        if (db.hasTestsBought()==1) {
            GlobalVars.gAppID = GlobalVars.gAPP_UNLOCKED;
        }
        else
        {
            GlobalVars.gAppID = GlobalVars.gAPP_FREE;
        }

        db.close();

        getNumFeedback();
    }

    /**
     * Custom dialog: Cancel only dismisses, leaving the rating unrecorded so later milestones
     * prompt again, while OK dismisses and calls gotoReview.
     */
    private void showReviewDialog() {
        final String message = "A minute of your time would make this app much better. Give us a 5 star rating now?";
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.review_dialog);
        dialog.setTitle("Did you know?");

        // set the custom dialog components - text and buttons
        Button btnOK = (Button)dialog.findViewById(R.id.button_review_dialog_OK);
        Button btnCancel = (Button)dialog.findViewById(R.id.button_review_dialog_cancel);
        TextView txtPrompt = (TextView)dialog.findViewById(R.id.textView_review_dialog);
        txtPrompt.setText(message);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                gotoReview();
            }
        });



        dialog.show();
    }

    /**
     * Opens the store listing through a market URI; if no app handles it the exception is ignored,
     * and the review is still recorded in the database.
     */
    private void gotoReview() {
        Uri uri = Uri.parse("market://details?id=com.welrelio.ie101");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {

        }
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        db.markAppReviewDone();
        db.close();
    }

    // Performs a check to see if the device has a TTS Package for use
    protected void checkTtsAvailability()
    {

        // With an engine already in GlobalVars, a new one is made with this activity as its
        // listener so onInit here sets up the voice; otherwise the device is first checked for a
        // TTS data-check activity.
        if( GlobalVars.gTTS != null )
        {
            GlobalVars.gTTS = new TextToSpeech( this, this );
        }
        else
        {
            // No TTS instance found, check the device for a TTS install
            // Is the TTS intent available?
            if( !isIntentAvailable( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA ) )
            {
                // No TTS present - give the user a warning message but tests will work (just no audio)
                Toast.makeText(this, "WARNING: The App may NOT run properly because Text To Speech Engine is not available. Please install one and restart the app."
                        , Toast.LENGTH_LONG).show();
            }
            else
            {
                // Now check the TTS resources are installed, initializing if necessary
                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA );
                // The engine is built later, in onActivityResult, if the check passes.
                startActivityForResult( checkTTSIntent, MY_DATA_CHECK_CODE );
            }
        }
    }

    // Checks to see if a particular intent action is available in the current service / package
    private boolean isIntentAvailable( String action )
    {
        // True when at least one activity resolves the action with MATCH_DEFAULT_ONLY, the same
        // match startActivity uses for an implicit intent.
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent( action );
        List<ResolveInfo> list = packageManager.queryIntentActivities( intent,	PackageManager.MATCH_DEFAULT_ONLY );

        return list.size() > 0;
    }

    /**
     * Tries the rates in ascending order and returns the last one that yields an initialized
     * recorder, so the result is the highest usable rate in the list. It returns 0 when none work.
     */
    private int getMaxSampleRateSupport() {
        int[] samplingRates = new int[]{8000,11025,16000,22050,44100};

        int ret = 0;
        for (int i=0;i<samplingRates.length;i++)
        {
            try {
                int min = AudioRecord.getMinBufferSize(samplingRates[i],AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
                // A negative value is an error code from getMinBufferSize, meaning the rate or
                // format is unsupported, so that rate is skipped.
                if (min<0)
                    continue;

                // The buffer is raised to at least 4096 bytes; ret keeps the last rate that
                // initialized, so if 44100 fails but 22050 works the result is 22050.
                if (min<4096)
                    min=4096;

                final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    ret = samplingRates[i];
                // Each test recorder is released before the next rate is tried, so the microphone
                // is not left claimed.
                recorder.release();
            }
            catch (Exception ex) {

            }
        }
        return ret;
    }

    /**
     * Copies the bundled database and stamps its version when the file is missing or its version
     * is below 1; any failure in the copy shows a dialog that ends the activity.
     */
    private void checkFirstRun() {
        boolean hasError=false;

        IEDatabaseHandler db = new IEDatabaseHandler(this);
        Boolean DBExists = db.checkDataBaseExist();

        if (DBExists==true) {

            int curDBVersion = db.getDBVersion();
            // An existing database at version 0 is replaced by the bundled copy, while version 1
            // or higher is left untouched.
            if (curDBVersion < 1) {
                try {
                    db.copyDataBase();
                    db.updateDBVersion();
                } catch (Exception ex) {
                    hasError = true;
                }
                db.close();
                if (hasError)
                    showErrorDBDialog();
            }
        }
        else
        {
            try {
                db.copyDataBase();
                db.updateDBVersion();
            }
            catch (Exception ex) {
                hasError = true;
            }
            db.close();
            if (hasError)
                showErrorDBDialog();
        }
    }

    /**
     * The message blames storage space for any copy failure, and the only button finishes the
     * activity.
     */
    private void showErrorDBDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("IE Speaking Tests");

        // Setting Dialog Message
        String msg = "ERROR: Cannot prepare data for IE Speaking Tests due to Insufficent" +
                                " Internal Storage Available. Please delete unnecessary files" +
                                " (or uninstall un-used apps) and re-run IE Speaking";
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Exit IE Speaking Tests", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_launcher, menu);
        return true;
    }

    /** Handling option menu's item seletion event */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_main_take_a_test:
                showTakeATest();
                break;
            case R.id.menu_main_review:
                showTestOnlineFeedback();
                break;
            case R.id.menu_main_settings:
                showSettings();
                break;
            case R.id.menu_main_exit:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    // Show Take a test buttons screer
    private void showTakeATest()
    {
        Intent intent = new Intent(this, TestListActivity.class);
        startActivity(intent);
    }

    /**
     * The extra is put before updateViewed runs, so it carries the previous viewed count rather
     * than the new total.
     */
    private void showTestOnlineFeedback()
    {
        Intent intent = new Intent(this, OnlineFeedbackActivity.class);
        intent.putExtra("NumTViewed",NumFeedbackTViewed);

        updateViewed();

        startActivity(intent);
    }
    /**
     * Marks all feedback counted by the last server reply as viewed. Before any reply arrives,
     * NumFeedbackT holds the stored viewed count, so that count stays.
     */
    private void updateViewed()
    {
        // The badge is not redrawn here; the next onResume loads this count and shows a badge only
        // if the server total has grown past it.
        NumFeedbackTViewed = NumFeedbackT;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        db.updateNumTHasViewed(NumFeedbackT);
        db.close();
    }

    private void showSettings()
    {
        Intent intent = new Intent(this, IESettingsActivity.class);
        startActivity(intent);
    }

    // Onclick listener for Settings imageview
    private View.OnClickListener mImageSettingsListener=new
            View.OnClickListener(){
                public void onClick(View v) {
                    showSettings();
                }
            };


    // Onclick listener for Review imageview
    private View.OnClickListener mReviewListener=new
            View.OnClickListener(){
                // The Review button opens online feedback, the same target as the review menu
                // item.
                public void onClick(View v) {
                    showTestOnlineFeedback();
                }
            };

    // Onclick listener for Take a tests imageview
    private View.OnClickListener mImageTakeATestListener=new
            View.OnClickListener(){
                public void onClick(View v) {
                    showTakeATest();
                }
            };

    // TEXT TO SPPECH

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A passed check builds the shared engine, whose onInit then picks the voice; otherwise
        // the install activity is launched with no result awaited, or a warning shows if none
        // exists.
        if (requestCode == MY_DATA_CHECK_CODE)
        {
            // if the resultCode returned by the TTS engine is CHECK_VOICE_DATA_PASS then we know that the TTS engine is installed on the device AND its resources are not corrupt
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // TTS is up and running
                GlobalVars.gTTS = new TextToSpeech(this, this);
            }
            else{
                // Missing data, go get the TTS resources installed for us
                // If the intent to get install data is available, launch it
                if (isIntentAvailable(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
                {
                    Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);
                }
                else
                {
                    Toast.makeText(this, "WARNING: The App may NOT run properly because Text To Speech Engine is not available. Please install one and restart the app!"
                            , Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Called whenever TTS init is complete
    public void onInit(int status)
    {
        // Each of four locales is probed and counts as present on any of the three available
        // codes; these flags are only set to true in this class, so a voice found earlier stays
        // marked.
        if( status == TextToSpeech.SUCCESS )
        {
            int IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.US);
            if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                GlobalVars.gIsUSVoiceAvailable=true;

            IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.UK);
            if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                GlobalVars.gIsUKVoiceAvailable=true;

            IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.CANADA);
            if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                GlobalVars.gIsCANVoiceAvailable=true;

            IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.ENGLISH);
            if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                GlobalVars.gIsEnglishVoiceAvailable=true;




            // The voice is picked in the order UK, US, Canada, generic English; for example no UK
            // voice but US returning LANG_COUNTRY_AVAILABLE selects US.
            if (GlobalVars.gIsUKVoiceAvailable)
                GlobalVars.gTTS.setLanguage(Locale.UK);
            else if (GlobalVars.gIsUSVoiceAvailable)
                GlobalVars.gTTS.setLanguage(Locale.US);
            else if (GlobalVars.gIsCANVoiceAvailable)
                GlobalVars.gTTS.setLanguage(Locale.CANADA);
            else if (GlobalVars.gIsEnglishVoiceAvailable)
                GlobalVars.gTTS.setLanguage(Locale.ENGLISH);
            // gIsTTSOK ends up false only when none of the four locales is available, and the user
            // is then offered an install.
            GlobalVars.gIsTTSOK = true;
            if (!GlobalVars.gIsUKVoiceAvailable && !GlobalVars.gIsUSVoiceAvailable && !GlobalVars.gIsCANVoiceAvailable && !GlobalVars.gIsEnglishVoiceAvailable)
            {
                GlobalVars.gIsTTSOK = false;
                showConfirmDialog();
            }

        }
        else if (status == TextToSpeech.ERROR)
        {
            // Failed, notify the user

            Toast.makeText(this, "WARNING: Text To Speech failed. IE Speaking will continue without Speech", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Yes starts the install flow; No just dismisses, so gIsTTSOK stays false and the app runs
     * without speech.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("IE Speaking");

        // Setting Dialog Message
        String msg = "English Language Voice Data, which IE Speaking requires to work properly, is not available on this device. Would you like to install it now?";
        alertDialog.setMessage(msg);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes, install it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,	int which) {
                installTTSLanguage();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("No, continue without Speech", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * startActivity gives no completion signal, so the wait dialog lets the user say when the
     * install is done, which triggers recheckTTS.
     */
    private void installTTSLanguage() {
        Intent installIntent = new Intent();

        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);

        showWaitTTSDialog(); // No Feedback from installIntent
    }


    /**
     * Its single button calls recheckTTS, which probes the existing engine again.
     */
    private void showWaitTTSDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("IE Speaking");

        // Setting Dialog Message
        String msg = "When you have finished installing an English Voice Data, click the button below to continue.";
        alertDialog.setMessage(msg);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("I'm done installing English Voice", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,	int which) {
                recheckTTS();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    private void showContinueDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("IE Speaking");

        // Setting Dialog Message
        String msg = "WARNING: English Voice Data is being installed! Continue without Speech or wait for it to finish?";
        alertDialog.setMessage(msg);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes, continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,	int which) {
                dialog.dismiss();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("I'll wait", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showWaitTTSDialog();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Runs the same locale probe and preference order as onInit on the existing shared engine, but
     * when nothing is found it offers to continue or wait instead of offering an install.
     */
    private void recheckTTS() {
        int IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.US);
        if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            GlobalVars.gIsUSVoiceAvailable=true;

        IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.UK);
        if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            GlobalVars.gIsUKVoiceAvailable=true;

        IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.CANADA);
        if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            GlobalVars.gIsCANVoiceAvailable=true;

        IsVoiceAvailable = GlobalVars.gTTS.isLanguageAvailable(Locale.ENGLISH);
        if (IsVoiceAvailable == TextToSpeech.LANG_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE || IsVoiceAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            GlobalVars.gIsEnglishVoiceAvailable=true;




        if (GlobalVars.gIsUKVoiceAvailable)
            GlobalVars.gTTS.setLanguage(Locale.UK);
        else if (GlobalVars.gIsUSVoiceAvailable)
            GlobalVars.gTTS.setLanguage(Locale.US);
        else if (GlobalVars.gIsCANVoiceAvailable)
            GlobalVars.gTTS.setLanguage(Locale.CANADA);
        else if (GlobalVars.gIsEnglishVoiceAvailable)
            GlobalVars.gTTS.setLanguage(Locale.ENGLISH);
        GlobalVars.gIsTTSOK = true;
        if (!GlobalVars.gIsUKVoiceAvailable && !GlobalVars.gIsUSVoiceAvailable && !GlobalVars.gIsCANVoiceAvailable && !GlobalVars.gIsEnglishVoiceAvailable)
        {
            showContinueDialog();
            GlobalVars.gIsTTSOK = false;
        }
    }

    // Clean up now that the activity is done
    protected void onDestroy()
    {
        // Stops and shuts down the engine held in GlobalVars, which affects every screen that uses
        // that shared engine.
        super.onDestroy();
        if( GlobalVars.gTTS != null )
        {
            GlobalVars.gTTS.stop();
            GlobalVars.gTTS.shutdown();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {

        // Only delegates to the superclass; the orientation background chosen in onCreate is not
        // changed here.
        super.onConfigurationChanged(newConfig); // do not forget to add this line
    }




    private void showNumFeedback() {
        // Unviewed count is server total minus viewed: 5 and 3 show a badge of "2", while 3 and 3
        // give 0 and hide it.
        int Total = NumFeedbackT - NumFeedbackTViewed;
        if (Total > 0) {
            if (txtFeedback != null) {
                txtFeedback.setText(String.valueOf(Total));
                txtFeedback.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (txtFeedback!=null)
            {
                txtFeedback.setText(String.valueOf(Total));
                txtFeedback.setVisibility(View.GONE);
            }

        }

        // The banner appears only for a non-blank server message whose text differs, ignoring
        // case, from what the view already holds.
        if (SystemMessage.trim().length()>0 && txtMessage!=null) {
            String currentMessage = txtMessage.getText().toString();
            if ( currentMessage.compareToIgnoreCase(SystemMessage) != 0) {
                txtMessage.setText(Html.fromHtml(SystemMessage));
                txtMessage.setVisibility(View.VISIBLE);
                txtMessageClose.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closing only hides both views; whether the banner comes back on a later reply depends on the
     * text comparison in showNumFeedback.
     */
    private void txtMessageCloseHandler(){
        txtMessage.setVisibility(View.GONE);
        txtMessageClose.setVisibility(View.GONE);
    }

    private void getNumFeedback() {
        // Resetting the total to the stored viewed count keeps the badge at zero if the request
        // fails or the reply cannot be parsed.
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        NumFeedbackTViewed = db.getNumFeedbackTViewed();
        NumFeedbackT = NumFeedbackTViewed;
        db.close();

        // Ask the server for the feedback count and the system message


        AsyncHttpClient client = new AsyncHttpClient();

        // Http Request Params Object
        RequestParams params = new RequestParams();


        params.put("username", GlobalVars.gUserName);
        params.put("a", GlobalVars.gAppID);

        // The reply comes back asynchronously; a failure changes nothing, and a missing key throws
        // JSONException, which skips showNumFeedback but keeps any fields already read from that
        // reply.
        client.post(GlobalVars.gGetNumFeedbackURL,  params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int numFeedbackQ = response.getInt("NumFeedbackQ");

                    // A value of -1 sets gShowAdAllowed to 1 whether the app is free or unlocked.
                    if (numFeedbackQ==-1)
                    {
                        if (GlobalVars.gAppID==GlobalVars.gAPP_FREE) {

                        }
                        GlobalVars.gShowAdAllowed = 1;
                    }
                    NumFeedbackT = response.getInt("NumFeedbackT");
                    SystemMessage= response.getString("IEMessage");
                    IEMessageURLWhenClick = response.getString("ExtraInfo");
                    IEMessageAction = response.getInt("Action");

                    showNumFeedback();

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });
    }

}
