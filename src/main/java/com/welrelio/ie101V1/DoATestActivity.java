/*
 * Runs a spoken speaking-test session for the test whose id comes from the saved state or the
 * launching intent, loading its questions from the local database. Each question is shown as a
 * list bubble and spoken by the shared text-to-speech engine. The completion callback, keyed by
 * question id, then starts a microphone recording, and a 100 ms timer stops it on silence or time
 * limit before the next question is asked, until no question is left. Afterwards the list offers
 * playback of each recorded answer. Sharing chains an init request, one upload per answer file and
 * a closing request. Timer and speech callbacks may run off the main thread, so list and mic-level
 * changes are posted through GUIHandler.
 */
package com.welrelio.ie101V1;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.R;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IEQuestion;
import com.welrelio.ie101Model.IETest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitListener because onActivityResult passes this activity as the init listener of
 * the shared TextToSpeech engine it creates; onInit then chooses the voice and attaches the
 * utterance listeners through InitTTS.
 */
public class DoATestActivity extends Activity implements
		TextToSpeech.OnInitListener {

	ListView lvMessages;
	Button btnStart;
	TextView tvQuestionIndex;
	TextView tvTestTime;
	TextView tvTestTitle;
	/**
	 * Drives the test clock: timerUpdateRunnable reposts itself on this handler every second until
	 * onDestroy removes it.
	 */
	private Handler mHandler;
	private Handler adHandler;
	/**
	 * Non-null only while an answer is being recorded; startRecording does nothing while one
	 * exists, and stopRedording releases it and sets it back to null.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Created on the first row play request and reused for every later row; onDestroy stops and
	 * releases it.
	 */
	private MediaPlayer rowReviewPlayer = null;
	/**
	 * Adapter position of the row whose recording is playing, or -1 when none; playOrStop, the
	 * completion listener and onEveryHalfSecond all read it.
	 */
	private int CurrentReviewingRow = -1;
	/**
	 * Remote id returned by the upload init request; doUploadAnswers sets it to -1, and uploadNext
	 * refuses to go on while it is negative.
	 */
	private int RemoteID = 0;
	Dialog uploadDialog = null;
	Dialog userRegDialog = null;
	Dialog uploadRemindDialog = null;
	Dialog recordRemindDialog = null;
	Dialog TOUDialog = null;
	/**
	 * Created in onCreate on the main thread, so runnables posted here from timer or speech
	 * threads touch views on the main thread.
	 */
	private Handler GUIHandler;
	/**
	 * Request code of the voice-data check started in InitTTS and matched in onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * False between onPause and onResume, which freezes the clock text while the screen is not in
	 * front.
	 */
	private boolean isRunning = true;
	private boolean usingText2Speech = true;
	/**
	 * Gate for the whole session: speech callbacks, askDirect and stopRedording only advance the
	 * test while it is true, and updateButtonsState uses it to switch between the recording and
	 * review layouts.
	 */
	private boolean isTestInProgress = false;
	/**
	 * Amplitude of the previous recorder sample; the silence detector treats only a jump from this
	 * value as speech.
	 */
	private double LastVol;
	/**
	 * Fixed-rate sampler of the recording; stopRedording cancels it and sets it to null so the
	 * next startRecording schedules a new one.
	 */
	private Timer timerRecord = null;
	/**
	 * Consecutive 100 ms samples judged silent since the last detected speech; 24 samples are
	 * about 2.4 s and 48 about 4.8 s.
	 */
	private int NumSilences = 0;
	/**
	 * Set by the first detected speech of a recording; once true the silence limit drops from 48
	 * samples to 24.
	 */
	private boolean hasTalkedBefore = false;
	IETest mTest;
	IEQuestion currentQuestion;
	private IEQuestion currentUploadingQuestion;
	/**
	 * Start of the current recording, used both for the time limit check and for the length shown
	 * when the recording stops.
	 */
	private Date questionStartTime;
	private Date testStartTime;
	Button btnAnswer;
	Button btnShowQuestions;
	private Button btnOnlineAnswer;
	private Button btnUpload;
	private Button btnRecordRemindDialogClose;

	/**
	 * The Start button's click handler branches on this value; stopATest sets 0, and startATest
	 * keeps the current question index only when the value is 3.
	 */
	private int TestStatus = 0;
	// 0: Initial
	// 1: Running
	// 2: Done
	// 3: resumed

	private boolean isRecording = false;
	/**
	 * Backs lvMessages; question and recording bubbles are added to it during a test, and
	 * showQuestions replaces its data with playable rows afterwards.
	 */
	DoATestAdapter mAdapter;
	private TextView txtNumOnlineAnswers;
	private String TestID = "";
	/**
	 * Badge count from the intent or saved state; shown as is up to 99 and as "99+" above that.
	 */
	private int NumOnlineAnswers = 0;

	private Button uploadCloseButton;
	private ProgressBar uploadStatusBar;
	private TextView uploadStatusText;
	/**
	 * Separate copy of the test loaded for uploading, so walking its questions with nextQuestion
	 * does not move mTest's index.
	 */
	private IETest uploadTest;
	/**
	 * Set in onPause when a running test was interrupted; onResume clears it and shows the resume,
	 * restart or exit dialog instead of the tip.
	 */
	private boolean hasPaused = false;
    ImageView imgMicVol;
	/**
	 * onCreate sets it to true and clears it only for the free app with ads allowed once the test
	 * tip has been shown; clearAds sets it back after the user leaves the app through an ad.
	 */
	private boolean mNoAds = false;
	 /**
	  * Makes the first loadInterstitial call use the first delay; the call clears it, so any later
	  * call uses the second delay.
	  */
	 private boolean isFirstAds=false;
	 private InterstitialAd interstitial;

	 /**
	  * Builds and starts an interstitial ad request; any exception is swallowed, which leaves the
	  * ad unloaded so showInterstitials simply shows nothing.
	  */
	 private Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Look for an ad
					AdRequest adRequest = new AdRequest.Builder()
							.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.addTestDevice("58E4B5516E5F557A9854F6EAAE6F30F9")
							.build();
					interstitial.loadAd(adRequest);

				} catch (Exception e) {

				}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads are off by default; the free-app check below is the only place here that turns them
		// on.
		mNoAds = true;

		setContentView(R.layout.activity_do_atest);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The screen stays on during a session, and lockOrientation pins the current orientation;
		// onDestroy hands orientation back to the sensor.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lockOrientation();

		TestStatus = 0; // Test not running
		isRecording = false;
		isTestInProgress = false;

		// initialize and view question's status
		tvQuestionIndex = (TextView) findViewById(R.id.textViewDoATestQuestion);
		tvTestTime = (TextView) findViewById(R.id.textViewDoATestTime);
		tvTestTitle = (TextView) findViewById(R.id.textViewDoATestTestID);

		// Get TestID
		if (savedInstanceState != null) {
			TestID = savedInstanceState.getString("TestID");
			NumOnlineAnswers = savedInstanceState.getInt("NumOnlineAnswers");
		} else {
			TestID = this.getIntent().getStringExtra("TestID");
			NumOnlineAnswers = this.getIntent().getIntExtra("NumOnlineAnswers", 0);
		}
		// A missing extra becomes an empty id so the length checks below cannot throw.
		if (TestID == null)
			TestID = "";

		// Only with a test id are the database, list and speech set up; otherwise mTest stays
		// null, which updateButtonsState and the showQuestions check below allow for.
		if (TestID.length() > 0) {
			// Get the Test
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			mTest = db.getTest(TestID);
			// getTest does not fill the questions; they are loaded in a second query and attached
			// before the database is closed.
			mTest.Questions = db.getQuestionsOfTest(TestID);
			db.close();

			// Setup list view
			ArrayList<BubbleMessage> message = new ArrayList<BubbleMessage>();
			mAdapter = new DoATestAdapter(this, message);
			// A play request from a list row toggles that row's recording through playOrStop.
			mAdapter.addPlayRequestListener(new PlayRequestListener() {

				@Override
				public void PlayRequestEventReceived(PlayRequestEvent ev) {
					BubbleMessage msg = ev.question;
					int pos = ev.Pos;
					playOrStop(msg, pos);
				}
			});
			lvMessages = (ListView) findViewById(R.id.listViewDoATest);
			lvMessages.setAdapter(mAdapter);
			lvMessages.setDivider(null);

			// Set Title
			tvTestTitle.setTextColor(Color.WHITE);
			tvTestTitle.setText(mTest.TestName);

			// App title
			setTitle("Do a Test");
			InitTTS();
		}

		isTestInProgress = false;
		// start/stop button
		btnStart = (Button) findViewById(R.id.buttonDoATestDetailsStart);
		// With no test, Start reads Close and status 2 makes the next click finish the activity.
		if (TestID.length() == 0) {
			btnStart.setText("Close");
			TestStatus = 2;
		}
		// Status 0 with a question index above 0 offers resume or restart, status 0 otherwise
		// starts fresh, 1 stops, 2 closes and 3 offers the dialog only when there is progress.
		// Example: Stop pressed on the third question sets status 0 with index 2, so the next
		// click opens the resume dialog.
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TestStatus == 0) {
					// Click start before done or pause
					if (mTest.CurrentQuestionIndex > 0)
						ResumeOrRestart();
					else
						startATest();
				} else {
					if (TestStatus == 1) {
						// Click Stop
						stopATest();
					} else {
						if (TestStatus == 2) {
							// Click close when test done or existing tests
							finish();
						} else {
							// Test resumed
							if (mTest.CurrentQuestionIndex > 0)
								ResumeOrRestart();
						}
					}
				}
			}
		});

		btnAnswer = (Button) findViewById(R.id.buttonDoATestAnswers);
		// Kept disabled until updateButtonsState or updateNumSamples finds a model answer or
		// downloaded answers for this test.
		btnAnswer.setEnabled(false);
		btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		btnAnswer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnAnswerHandler();

			}
		});

		btnShowQuestions = (Button) findViewById(R.id.buttonDoATestShowQuestions);
		btnShowQuestions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHideQuestions();
			}
		});

		tvQuestionIndex.setVisibility(View.GONE);
		tvTestTime.setVisibility(View.GONE);

		initActionBar();

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// A music-stream volume below 3 shows two warnings, since the questions are spoken on that
		// stream.
		if (currentVolume < 3) {
			Toast.makeText(this,
					"Your volume is too LOW. You may not hear the quetions well",
					Toast.LENGTH_LONG).show();
			Toast.makeText(this, "Please turn your phone's volume UP",
					Toast.LENGTH_LONG).show();
		}
		// The tip is marked shown in onResume, after this check, so the session that shows the tip
		// for the first time runs without ads.
		if (GlobalVars.gAppID == GlobalVars.gAPP_FREE
				&& GlobalVars.gShowAdAllowed == 1) {
			IEDatabaseHandler dbSettings = new IEDatabaseHandler(this);
			if (dbSettings.hasTestTipShown())
				mNoAds = false;
			dbSettings.close();
		}

		// Start using Ads
		if (!mNoAds) {
			 isFirstAds=true;
			adHandler = new Handler();
			interstitial = new InterstitialAd(DoATestActivity.this);
			interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
			// When an ad opens something outside the app, clearAds stops further interstitials on
			// this screen.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLeftApplication() {
					clearAds();
				}

			});
			loadInterstitial();
		}

		// Timer to count test time
		mHandler = new Handler();
		// The clock runnable starts now but only writes the time while a test runs and the screen
		// is in front.
		mHandler.postDelayed(timerUpdateRunnable, 1000);
		GUIHandler = new Handler();

		btnOnlineAnswer = (Button) findViewById(R.id.buttonDoATestOnlineAnswers);

		btnOnlineAnswer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnOnlineAnswerHandler();

			}
		});

		// Upload
		btnUpload = (Button) findViewById(R.id.buttonDoATestUpload);
		btnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnUploadHandler();
			}
		});
		 imgMicVol = (ImageView)
		  findViewById(R.id.imageViewDoATestMicVol);
		  txtNumOnlineAnswers = (TextView) findViewById(R.id.textViewDoATestNumOnlineAnswers);
		  // Example: a count of 120 shows "99+", 7 shows "7", and 0 hides the badge.
		  if (NumOnlineAnswers>0)
		  {
			  if (NumOnlineAnswers > 99)
				  txtNumOnlineAnswers.setText("99+");
			  else
		  txtNumOnlineAnswers.setText(String.valueOf(NumOnlineAnswers));
		  }
		  else
			  txtNumOnlineAnswers.setVisibility(View.GONE);

		// Buttons are set from local data first; the asynchronous request that follows can reveal
		// the model-answer button when its reply arrives.
		updateButtonsState();
		getTestsWithSampleAnswers();
		// showQuestions also sets the question index back to -1, so a Start pressed afterwards
		// begins a new test rather than offering to resume.
		if (GlobalVars.gShowTestQuestions && mTest != null)
			showQuestions();

	}

	/**
	 * Asks whether to resume the interrupted question or restart from the first; the dialog has no
	 * exit choice, and closing it without a choice leaves the status as it was.
	 */
	private void ResumeOrRestart() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Setting Dialog Title
		alertDialog.setTitle("IELTS Speaking Tests");
		// Setting Dialog Message
		alertDialog
				.setMessage("Test has been interrupted. What would you like to do now?");

		// On pressing Resume button
		alertDialog.setPositiveButton("Resume",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resumeLastQuestion();
					}
				});

		// On pressing Restart button
		alertDialog.setNeutralButton("Restart",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restartTest();
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		this.isRunning = false;
		if (isTestInProgress) {
			hasPaused = true;
			pauseTheTest();
		}
		super.onPause();
	}

	private void pauseTheTest() {
		stopATest();
	}

	/**
	 * Marks the tip as shown before displaying it, so it appears only once whichever way the
	 * dialog is closed.
	 */
	private void showTipDialog() {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.markTestTipShown();
		db.close();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_test_tip);
		dialog.setTitle("Tips");
		Button btnOK = (Button) dialog.findViewById(R.id.buttonTestTipDialogOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void TipShown() {
	}

	@Override
	protected void onResume() {
		// A pending hasPaused takes priority, so the tip never covers the resume dialog.
		super.onResume();
		this.isRunning = true;
		// The model answers screen sets its own listener on the shared engine: take it back.
		if (GlobalVars.gTTS != null)
			InitTTS();
		if (hasPaused) {
			hasPaused = false;
			showDialogForActionOnResume();
		} else {
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			boolean hasShown = db.hasTestTipShown();
			db.close();
			if (!hasShown) {
				showTipDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// stopATest also stops the speech engine and any recording, so no callback advances a test
		// on a destroyed screen.
		stopATest();
		try {
			if ((rowReviewPlayer != null) && (rowReviewPlayer.isPlaying()))
				rowReviewPlayer.stop();
			if (rowReviewPlayer != null) {
				// A pending progress update must not read the released player.
				CurrentReviewingRow = -1;
				rowReviewPlayer.release();
			}
		} catch (Exception e) {
		}

		
		try {
			// Both handlers are removed because the ad runnable and the self-reposting clock would
			// otherwise keep running after the activity is gone.
			if (adHandler!=null)
				adHandler.removeCallbacks(runnable);
			if (mHandler!=null)
				mHandler.removeCallbacks(timerUpdateRunnable);
		} catch (Exception e) {
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	private void clearAds() {
		// Records the time of the ad click globally and turns off further interstitials for this
		// screen.
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
	}

	/**
	 * Pops trailing bubbles whose left flag is set, stops at the first bubble without it or at an
	 * empty list, and removes that bubble too. The question index is then stepped back by one and
	 * status 3 makes startATest keep it, so the interrupted question is asked again. Because
	 * startATest clears currentQuestion, askDirect does not mark it done on the way.
	 */
	private void resumeLastQuestion() {
		BubbleMessage msg;
		do {
			msg = mAdapter.getLastMessage();
			if (msg == null)
				break;
			if (msg.left == true)
				mAdapter.removeLastMessage();
			else
				break;
		} while (true);
		mAdapter.removeLastMessage();
		mAdapter.notifyDataSetChanged();
		if (mTest.CurrentQuestionIndex >= 0)
			mTest.CurrentQuestionIndex--;
		this.TestStatus = 3;
		startATest();
	}

	private void restartTest() {
		// Clearing the list and index and setting status 0 makes startATest reset everything again
		// and ask from the first question.
		mAdapter.removeAllMessages();
		mAdapter.notifyDataSetChanged();
		mTest.CurrentQuestionIndex = -1;
		this.TestStatus = 0;
		startATest();
	}

	private void showDialogForActionOnResume() {
		// Same choices as ResumeOrRestart plus Exit Test, shown by onResume after a test was
		// interrupted by leaving the screen.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Setting Dialog Title
		alertDialog.setTitle("IE Speaking");
		// Setting Dialog Message
		alertDialog
				.setMessage("Test has been interrupted. What would you like to do now?");

		// On pressing Resume button
		alertDialog.setPositiveButton("Resume",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resumeLastQuestion();
					}
				});

		// On pressing Exit Test button
		alertDialog.setNegativeButton("Exit Test",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// On pressing Restart button
		alertDialog.setNeutralButton("Restart",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restartTest();
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the test id and badge count survive recreation; all other session fields start over
		// from onCreate.
		outState.putString("TestID", TestID);
		outState.putInt("NumOnlineAnswers", NumOnlineAnswers);
		super.onSaveInstanceState(outState);
	}

	private void loadInterstitial() {
		// Schedules one ad load after a delay; only onCreate calls it here.
		if (isFirstAds)
			 adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
		 else
			 adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds2);
		 isFirstAds=false;

	}

	@SuppressLint("InlinedApi")
	private void lockOrientation() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
			final int rotation = getWindowManager().getDefaultDisplay()
					.getRotation();
			if (rotation == Surface.ROTATION_90
					|| rotation == Surface.ROTATION_180) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}
			final int ro = getWindowManager().getDefaultDisplay().getRotation();
			if (ro == Surface.ROTATION_90 || ro == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home arrow shows a loaded interstitial before closing, like the back key.
			showInterstitials();
			// app icon in action bar clicked; go home
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		final int sdkVersion = Build.VERSION.SDK_INT;
		try {
			// The Up arrow needs the action bar API from Honeycomb; any failure leaves the bar as
			// it is.
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) {
					ac.setDisplayHomeAsUpEnabled(true);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts playback position to a percentage for the playing row; example: 15000 ms of 60000
	 * ms gives 25. It reposts itself every 500 ms only while the player is playing, so it stops by
	 * itself at the end. The check is greater than zero, so row 0 gets no progress updates.
	 */
	private Runnable onEveryHalfSecond = new Runnable() {
		public void run() {
			if (CurrentReviewingRow > 0) {
				// Update progress
				if (lvMessages != null) {
					int currentpos = rowReviewPlayer.getCurrentPosition();
					int total = rowReviewPlayer.getDuration();
					if (total > 0) {
						int pos = currentpos * 100 / total;
						if (pos > 100)
							pos = 100;
						mAdapter.setProgress(pos, CurrentReviewingRow);
					}
				}
				if (rowReviewPlayer.isPlaying()) {
					lvMessages.postDelayed(onEveryHalfSecond, 500);
				}
			}
		}
	};

	/**
	 * Safe to call from timer and speech threads because the change is posted to GUIHandler. With
	 * andRemoveLastMessage the new bubble replaces the last one, as when "[SPEAK NOW.
	 * Recording...]" becomes the recorded length; the list then scrolls to the bottom.
	 */
	private void addMessageToListView(final BubbleMessage msg,
			final boolean andRemoveLastMessage) {
		GUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (andRemoveLastMessage)
					mAdapter.removeLastMessage();
				mAdapter.add(msg);
				mAdapter.notifyDataSetChanged();
				lvMessages.setSelection(lvMessages.getCount() - 1);
			}
		});
	}

	@SuppressLint("NewApi")
	private void InitTTS() {
		if (GlobalVars.gTTS == null) {
			if (GlobalVars.gIsTTSOK) {
				Intent checkTTSIntent = new Intent();
				checkTTSIntent
						.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
			} else
				Toast.makeText(
						this,
						"Warning: No Text to Speech Engine found. IE Speaking needs a Text to "
								+ "Speech Engine installed to work properly.",
						Toast.LENGTH_LONG).show();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				GlobalVars.gTTS
						.setOnUtteranceProgressListener(new UtteranceProgressListener() {

							@Override
							public void onError(String utteranceId) {
								// An utterance error advances the test exactly as completion does,
								// so a failed question does not stall the session.
								if (isTestInProgress) {
									String sID = String
											.valueOf(currentQuestion.ID);
									// The utterance id is the question id set in askDirect, so the
									// end of any other utterance, such as one cut off by
									// QUEUE_FLUSH, is ignored.
									if (utteranceId.equalsIgnoreCase(sID)) {
										if (currentQuestion.MaxTimeAllowed > 0)
											startRecordAnswer();
										else
											askNextQuestion();
									}
								}
							}

							@Override
							public void onDone(String utteranceId) {
								if (isTestInProgress) {
									String sID = String
											.valueOf(currentQuestion.ID);
									if (utteranceId.equalsIgnoreCase(sID)) {
										if (currentQuestion.MaxTimeAllowed > 0)
											startRecordAnswer();
										else
											askNextQuestion();
									}
								}
							}

							@Override
							public void onStart(String utteranceId) {

							}
						});

			} else {
				GlobalVars.gTTS
						.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							public void onUtteranceCompleted(String utteranceId) {
								if (isTestInProgress) {
									String sID = String
											.valueOf(currentQuestion.ID);
									if (utteranceId.equalsIgnoreCase(sID)) {
										if (currentQuestion.MaxTimeAllowed > 0)
											startRecordAnswer();
										else
											askNextQuestion();
									}
								}
							}
						});
			}
		}
	}

	/**
	 * The flag is cleared first so that stopping speech and recording does not trigger the next
	 * question; exceptions are swallowed. Status 0 lets the Start button offer to resume from the
	 * current question.
	 */
	private void stopATest() {
		try {
			isTestInProgress = false;
			if (GlobalVars.gTTS != null)
				GlobalVars.gTTS.stop();
			stopRedording();
		} catch (Exception e) {
		}
		GUIHandler.post(new Runnable() {
			@Override
			public void run() {
				btnStart.setText("Start");
				updateButtonsState();
			}
		});
		TestStatus = 0; // Resumable
	}

	/**
	 * Unless resuming with status 3, the question index goes back to -1 and the list is cleared.
	 * Uploaded information is removed, so the new answers must be shared again. Clearing
	 * currentQuestion keeps askDirect from marking a question done, and the clock restarts from
	 * now even on resume.
	 */
	private void startATest() {
		if (TestStatus != 3) {
			mTest.CurrentQuestionIndex = -1;
			hideQuestions();
		}
		mTest.RemoveUploadedInfo();
		this.setResult(RESULT_OK);
		TestStatus = 1;
		btnAnswer.setEnabled(false);
		btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		currentQuestion = null;
		isTestInProgress = true;
		updateButtonsState();
		testStartTime = new Date();
		tvQuestionIndex.setVisibility(View.VISIBLE);
		tvTestTime.setVisibility(View.VISIBLE);
		btnStart.setText("Stop");
		mTest.markStartTime(this);
		askNextQuestion();
	}

	private void startRecordAnswer() {
		// A Section 2 question with a 60 second limit is a preparation pause rather than an
		// answer.
		boolean isPreparationTime = false;
		if (currentQuestion.MaxTimeAllowed > 0) {
			if (currentQuestion.Section == 2) {
				if (currentQuestion.MaxTimeAllowed == 60) {
					isPreparationTime = true;
				}
			}
			if (isPreparationTime) {
				BubbleMessage msg = new BubbleMessage(true,
						"[1 minute preparation]");
				addMessageToListView(msg, false);

				Timer timerSleep;
				timerSleep = new Timer();
				// The pause ends on a timer thread after 60000 ms; stopATest does not cancel this
				// timer, and askDirect's in-progress check is what keeps a stopped test from
				// moving on.
				timerSleep.schedule(new TimerTask() {

					@Override
					public void run() {
						askNextQuestion();
					}
				}, 60000);

			} else {

				// startRecording replaces this bubble with its own copy, so one recording marker
				// remains; both changes are posted to the same handler and keep their order.
				BubbleMessage msg = new BubbleMessage(true,
						"[SPEAK NOW. Recording...]");
				addMessageToListView(msg, false);
				questionStartTime = new Date();
				startRecording();
			}
		} else
			askNextQuestion();
	}

	/**
	 * Marks the previous question done, takes the next one and ends the test when there is none.
	 * The question text is shown and spoken with its id as utterance id, flushing older speech.
	 * Without an engine a timed question records at once and an untimed one moves on after 500 ms.
	 * The index label is posted afterwards, so it reads currentQuestion on the main thread.
	 */
	private void askDirect() {
		if (!isTestInProgress)
			return;
		if (currentQuestion != null) {
			currentQuestion.markDoneWhen4ATest(this);
		}
		currentQuestion = mTest.nextQuestion();
		if (currentQuestion == null)
			endTest();
		else {
			try {
				BubbleMessage msg = new BubbleMessage(false,
						currentQuestion.DecryptedQuestionText);
				addMessageToListView(msg, false);
				HashMap<String, String> myHashRender = new HashMap<String, String>();
				myHashRender.put(
						TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						String.valueOf(currentQuestion.ID));
				if (GlobalVars.gTTS != null) {
					GlobalVars.gTTS.speak(
							currentQuestion.DecryptedQuestionText,
							TextToSpeech.QUEUE_FLUSH, myHashRender);
					currentQuestion.markAskedWhen4ATest(this);
				} else {
					if (currentQuestion.MaxTimeAllowed > 0)
						startRecordAnswer();
					else {
						Timer timerSleep = new Timer();
						timerSleep.schedule(new TimerTask() {

							@Override
							public void run() {
								askNextQuestion();
							}
						}, 500);
					}
				}
			} catch (Exception e) {

			}
			GUIHandler.post(new Runnable() {
				@Override
				public void run() {
					tvQuestionIndex.setText("Q"
							+ currentQuestion.QuestionIndex);
				}
			});
		}
	}

	/**
	 * Every path to the next question goes through here, and it asks only while usingText2Speech
	 * is true.
	 */
	private void askNextQuestion() {
		if (usingText2Speech)
			askDirect();
	}

	/**
	 * Marks the test practised and posts the end-of-test screen: Close, status 2, an interstitial
	 * and the replayable question list. The result code reads TestStatus before the posted
	 * runnable sets 2, so it is OK unless the status was 0 at this moment.
	 */
	private void endTest() {
		mTest.markDonePractising(this);
		isTestInProgress = false;
		GUIHandler.post(new Runnable() {
			@Override
			public void run() {
				btnStart.setText("Close");
				TestStatus = 2;
				showInterstitials();
				showQuestions();
				lvMessages.setSelection(lvMessages.getCount() - 1);
				updateButtonsState();
			}
		});
		if (TestStatus != 0)
			this.setResult(RESULT_OK);
		else
			this.setResult(RESULT_CANCELED);
	}

	public void startRecording() {
		// Runs only when no recorder exists, so a second call during a recording does nothing. The
		// answer goes to the question's file as MPEG-4 AAC at the global sample rate.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioSamplingRate(GlobalVars.gSampleRate);
			mRecorder.setOutputFile(currentQuestion.getWaveFilePath4Test());
			try {
				mRecorder.prepare();
			} catch (IllegalStateException | IOException e) {
				// Nothing can be recorded, for example while the microphone is busy: the test
				// stops, and can be resumed from this question.
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				addMessageToListView(new BubbleMessage(true, "[Could not record. Is the microphone in use?]"), true);
				stopATest();
				return;
			}

			questionStartTime = new Date();

			BubbleMessage msg = new BubbleMessage(true,
					"[SPEAK NOW. Recording...]");
			// Replaces the marker added by startRecordAnswer, so the bubble appears as recording
			// starts.
			addMessageToListView(msg, true);
			mRecorder.start();
			// Counters reset per recording, so silence from a previous answer never counts here.
			NumSilences = 0;
			hasTalkedBefore = false;
			isRecording = true;

			if (timerRecord == null) {
				timerRecord = new Timer();
				timerRecord.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// Samples every 100 ms. For a Section 2 question with a 120 second limit
						// nothing is checked during the first 45 s, so neither silence nor the
						// limit can end it then. A sample above 0.9, a raw value above 2430,
						// counts as speech only when it differs from the previous one by more than
						// 0.7; a steady level, even a loud one, counts as silence.
						if (isRecording) {
							if ((currentQuestion.Section == 2)
									&& (currentQuestion.MaxTimeAllowed == 120)) {
								Date now = new Date();
								long time = now.getTime()
										- questionStartTime.getTime();
								int nSecs = (int) time / 1000;
								if (nSecs < 45)
									return;

							}
							double apt = getAmplitude();
							updateMicVol(apt);

							if (apt > 0.9) {
								if (Math.abs(apt - LastVol) > 0.7) {
									NumSilences = 0;
									hasTalkedBefore = true;
								} else
									NumSilences += 1;
							} else
								NumSilences += 1;
							LastVol = apt;

							long nLengthInSecs = (new Date().getTime() - questionStartTime
									.getTime()) / 1000;

							// Whole seconds are compared, so a 30 second limit stops the recording
							// once 31 s have passed. Example: someone who talks and then stops is
							// cut off after 24 silent samples, about 2.4 s; before any speech the
							// wait is 48 samples, about 4.8 s.
							if (nLengthInSecs > currentQuestion.MaxTimeAllowed) {
								stopRedording();
							} else if (hasTalkedBefore) {
								if (NumSilences >= 24)
									stopRedording();
							} else {
								if (NumSilences >= 48)
									stopRedording();
							}
						}
					}
				}, 100, 100);
			}
		}
	}

	/**
	 * Releases the recorder and cancels the sampler, which also works when the sampler itself
	 * calls this on its own thread. Example: 75 s becomes "[1m15s recorded]" and 9 s "[9s
	 * recorded]". Only a test still in progress gets the length bubble and the next question; when
	 * stopATest calls this the flag is already false.
	 */
	public void stopRedording() {
		if (mRecorder != null) {
			isRecording = false;
			try {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
			} catch (RuntimeException stopException) {
				// stop throws when nothing was recorded yet
				mRecorder.release();
			}
			mRecorder = null;
		}
		if (timerRecord != null) {
			timerRecord.cancel();
			timerRecord = null;
		}
		long nLengthInSecs = (new Date().getTime() - questionStartTime
				.getTime()) / 1000;
		int nMins = (int) (nLengthInSecs / 60);
		int nSecs = (int) (nLengthInSecs - nMins * 60);

		String recorded = "";

		if (nMins > 0) {
			recorded = "[" + String.valueOf(nMins) + "m"
					+ String.valueOf(nSecs) + "s recorded]";
		} else
			recorded = "[" + String.valueOf(nSecs) + "s recorded]";
		// Now update the message with the recording length
		if (isTestInProgress) {
			BubbleMessage msg = new BubbleMessage(true, recorded);
			addMessageToListView(msg, true);
			askNextQuestion();
			updateMicVol(0);
		}
	}

	/**
	 * getMaxAmplitude reports the peak since its previous call, so each 100 ms sample covers only
	 * that interval. Dividing by 2700 maps the 16-bit peak of 32767 to about 12.1; with no
	 * recorder, or if the recorder is in a wrong state, the result is 0.
	 */
	public double getAmplitude() {
		double ret = 0;
		if (mRecorder != null) {
			try {
				ret = (double) mRecorder.getMaxAmplitude()/2700;
			} catch (IllegalStateException e) {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Shows an ad only when ads are on and one has finished loading; errors are swallowed.
	 */
	private void showInterstitials() {
		if ((!mNoAds)) {
			try {
				if ((interstitial != null) && interstitial.isLoaded())
					interstitial.show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		showInterstitials();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				GlobalVars.gTTS = new TextToSpeech(this, this);
			} else {
				Toast.makeText(
						this,
						"English Language Voice Data not found. IE Speaking will continue without Speech",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onInit(int initStatus) {
		if (initStatus == TextToSpeech.SUCCESS) {
			int avail = GlobalVars.gTTS
					.isLanguageAvailable(Locale.US);
			if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| avail == TextToSpeech.LANG_AVAILABLE)
				GlobalVars.gIsUSVoiceAvailable = true;

			avail = GlobalVars.gTTS.isLanguageAvailable(Locale.UK);
			if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| avail == TextToSpeech.LANG_AVAILABLE)
				GlobalVars.gIsUKVoiceAvailable = true;

			avail = GlobalVars.gTTS
					.isLanguageAvailable(Locale.CANADA);
			if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| avail == TextToSpeech.LANG_AVAILABLE)
				GlobalVars.gIsCANVoiceAvailable = true;

			avail = GlobalVars.gTTS
					.isLanguageAvailable(Locale.ENGLISH);
			if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| avail == TextToSpeech.LANG_AVAILABLE)
				GlobalVars.gIsEnglishVoiceAvailable = true;

			if (GlobalVars.gIsUKVoiceAvailable)
				GlobalVars.gTTS.setLanguage(Locale.UK);
			else if (GlobalVars.gIsUSVoiceAvailable)
				GlobalVars.gTTS.setLanguage(Locale.US);
			else if (GlobalVars.gIsCANVoiceAvailable)
				GlobalVars.gTTS.setLanguage(Locale.CANADA);
			else if (GlobalVars.gIsEnglishVoiceAvailable)
				GlobalVars.gTTS.setLanguage(Locale.ENGLISH);
			GlobalVars.gIsTTSOK = GlobalVars.gIsUKVoiceAvailable
					|| GlobalVars.gIsUSVoiceAvailable
					|| GlobalVars.gIsCANVoiceAvailable
					|| GlobalVars.gIsEnglishVoiceAvailable;
			if (GlobalVars.gIsTTSOK) {
				if (GlobalVars.gTTS != null)
					InitTTS();
			} else
				Toast.makeText(
						this,
						"English Language Voice Data not found. IE Speaking will continue without Speech",
						Toast.LENGTH_LONG).show();
		} else if (initStatus == TextToSpeech.ERROR) {
			Toast.makeText(
					this,
					"Error: Text To Speech failed. IE Speaking will continue without Speech",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the disclaimer as seen whichever control closed it, then opens the model answers.
	 */
	private void onCloseDisclaim(boolean notshowagain) {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.updateModelAnswerDisclaim();
		db.close();
		showAnswers();
	}

	/**
	 * A value of 0 shows the disclaimer first; any other value opens the answers directly.
	 */
	private void btnAnswerHandler() {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		int needDisplayDialog = db.NeedNotShowModelAnswerDisclaim();
		db.close();
		if (needDisplayDialog == 0) {
			final Dialog d = new Dialog(DoATestActivity.this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_answer_disclaim);
			Button dialogOK = (Button) d
					.findViewById(R.id.buttonDisclaimOK);
			CheckBox chkDoNotShow = (CheckBox) d
					.findViewById(R.id.checkBoxDisclaimGotIt);
			chkDoNotShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseDisclaim(true);
					d.dismiss();
				}
			});

			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCloseDisclaim(false);
					d.dismiss();
				}
			});

			d.show();

		} else {
			showAnswers();
		}

	}

	private void showAnswers() {
		Intent intent = new Intent(this, SampleTestActivity.class);
		intent.putExtra("TestID", mTest.TestID);
		startActivity(intent);
	}

	private void btnOnlineAnswerHandler() {
		// Ignored during a test. Online answers need the test shared first unless viewing without
		// upload has been allowed.
		if (!isTestInProgress) {
			if ((!mTest.hasUploaded()) && (!GlobalVars.gCanViewWithoutUpload))
				showUploadRemindDialog();
			else
				showReviewsForTest(mTest);

		}
	}

	/**
	 * Each missing step opens its own dialog: terms of use, then a user name, then an upload if
	 * the test is done, otherwise a reminder to record. The terms and name dialogs call back here
	 * when accepted, so the chain resumes at the next unmet step. The reminder dialog is built
	 * once and reused.
	 */
	private void btnUploadHandler() {
		if (isTestInProgress)
			return;
		if (!GlobalVars.gHasShownTOU)
			showTOU();
		else if (GlobalVars.gUserName.trim().length() == 0)
			showUserRegDialog();
		else if (mTest.hasDone()) {
			showUploadDialog();
		} else {
			if (recordRemindDialog == null) {
				recordRemindDialog = new Dialog(DoATestActivity.this);
				recordRemindDialog
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
				recordRemindDialog.setContentView(R.layout.dialog_record_remind);
				recordRemindDialog.setCancelable(false);
				btnRecordRemindDialogClose = (Button) recordRemindDialog
						.findViewById(R.id.buttonDialogRecordRemindClose);
				btnRecordRemindDialogClose
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								recordRemindDialog.dismiss();
							}
						});
			}
			recordRemindDialog.show();
		}
	}

	/**
	 * A test already shared only refreshes the buttons. Otherwise the dialog is built once, reset
	 * to an empty state with its close button hidden until an end state shows it, and the upload
	 * chain starts.
	 */
	private void showUploadDialog() {
		if (mTest.hasUploaded()) {
			updateButtonsState();
		} else {
			if (uploadDialog == null) {
				uploadDialog = new Dialog(DoATestActivity.this);
				uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				uploadDialog.setContentView(R.layout.dialog_upload_answer);
				uploadDialog.setCancelable(false);
				uploadCloseButton = (Button) uploadDialog
						.findViewById(R.id.buttonDialogUploadAnswerClose);
				uploadCloseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						uploadDialog.dismiss();
					}
				});
				uploadStatusBar = (ProgressBar) uploadDialog
						.findViewById(R.id.progressDialogUploadAnswer);
				uploadStatusBar.setMax(100);
				uploadStatusText = (TextView) uploadDialog
						.findViewById(R.id.textViewDialogUploadStatus);
			}
			uploadCloseButton.setVisibility(View.GONE);
			uploadStatusText.setText("");
			uploadStatusBar.setProgress(0);
			uploadDialog.show();
			doUploadAnswers();
		}
	}

	/**
	 * Built once and reused; a valid name closes it and calls btnUploadHandler again, an invalid
	 * one shows an error and keeps it open.
	 */
	private void showUserRegDialog() {
		if (userRegDialog == null) {
			userRegDialog = new Dialog(DoATestActivity.this);
			userRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userRegDialog.setContentView(R.layout.dialog_user_registration);
			userRegDialog.setCancelable(false);
			Button dialogCancel = (Button) userRegDialog
					.findViewById(R.id.buttonUserRegistrationCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userRegDialog.dismiss();
				}
			});

			Button dialogOK = (Button) userRegDialog
					.findViewById(R.id.buttonUserRegistrationOK);
			final EditText txtUserName = (EditText) userRegDialog
					.findViewById(R.id.editTextUserRegistrationName);
			final TextView txtStatus = (TextView) userRegDialog
					.findViewById(R.id.textViewUserRegistrationStatus);
			txtUserName.requestFocus();
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = txtUserName.getText().toString().trim();
					if (createUserName(s)) {
						userRegDialog.dismiss();
						btnUploadHandler();
					} else {
						txtStatus.setTextColor(Color.RED);
						txtStatus.setText("Please enter a valid name");
					}
				}
			});
			userRegDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		userRegDialog.show();
	}

	/**
	 * Accepts only letters, digits and spaces, with a length strictly between the two global
	 * limits. The stored user name is the display name, an underscore and the current millisecond
	 * count; example: "abc 1" with a count of 12345 gives "abc 1_12345". The globals change only
	 * when the database insert succeeds.
	 */
	private boolean createUserName(String fullName) {
		boolean result = false;
		if (!fullName.isEmpty()) {
			String displayName = fullName.trim();
			if ((displayName.matches("[A-Za-z0-9 ]+"))
					&& (displayName.length() < GlobalVars.MAX_NAME_LENGTH)
					&& (displayName.length() > GlobalVars.MIN_NAME_LENGTH)) {
				// Generate Userid
				long Tag = System.currentTimeMillis();
				String userName = displayName + "_" + String.valueOf(Tag);
				IEDatabaseHandler db = new IEDatabaseHandler(this);
				if (!db.createUser(displayName, String.valueOf(Tag), userName))
					db.close();
				else {
					db.close();
					GlobalVars.gUserTag = String.valueOf(Tag);
					GlobalVars.gUserName = userName;
					GlobalVars.gUserDisplayName = displayName;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Takes questions in order until one has an answer file, which is uploaded; a successful
	 * upload calls back here, so files go up one at a time. A timed question outside sections 0
	 * and 2 without a file stops with an error, while other questions without a file are skipped.
	 * When nextQuestion returns null, DoneUpload closes the upload.
	 */
	private void uploadNext() {
		if (RemoteID >= 0) {
			boolean OK2Upload = false;
			while (true) {
				currentUploadingQuestion = uploadTest.nextQuestion();
				if (currentUploadingQuestion == null) {
					DoneUpload();
					break;
				}
				File myFile = new File(
						currentUploadingQuestion.getWaveFilePath4Test());
				if (myFile.exists()) {
					OK2Upload = true;
					break;
				} else if ((currentUploadingQuestion.MaxTimeAllowed > 0)
						&& (currentUploadingQuestion.Section != 2)
						&& (currentUploadingQuestion.Section != 0)) {
					// Start recording but question not recorded
					uploadStatusText
							.setText("Error uploading: your test has not recorded properly!");
					uploadCloseButton.setVisibility(View.VISIBLE);
					break;
				}
			}
			if (OK2Upload)
				doUploadAnswer(currentUploadingQuestion);
		} else {
			uploadStatusText.setText("Unable to connect to IE Home Server");
			uploadCloseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A fresh copy of the test keeps the upload walk's index apart from mTest. RemoteID stays -1
	 * until the init request returns an id.
	 */
	private void doUploadAnswers() {
		if (TestID.length() > 0) {
			uploadCloseButton.setVisibility(View.GONE);
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			uploadTest = db.getTest(TestID);
			uploadTest.Questions = db.getQuestionsOfTest(TestID);
			db.close();
			uploadTest.CurrentQuestionIndex = -1;
			RemoteID = -1;
			InitUpload();
		}
	}

	/**
	 * Sends the remote id to close the upload; Status 0 marks the test shared, closes the dialog
	 * and refreshes the buttons, and any other outcome shows the generic error.
	 */
	private void DoneUpload() {
		uploadStatusText.setText("Finishing...");
		uploadStatusBar.setProgress(0);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("testid", RemoteID);
		// url to post data
		client.post(GlobalVars.gUploadTestDoneURL, params,
				new JsonHttpResponseHandler() {
					// When the json response has been received
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						try {
							// Retrieve the status
							int status = object.getInt("Status");
							if (status == 0) {
								uploadTest.uploadFinished();
								uploadDialog.dismiss();
								updateButtonsState();
							} else {
								Error();
							}
						} catch (JSONException e) {
							Error();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Error();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						Error();
					}

				});
	}

	/**
	 * Starts the remote upload for this user and test. A negative Status shows the server's text
	 * and ends the chain, and -2 or -4 also set gCanViewWithoutUpload. Otherwise the returned Id
	 * becomes RemoteID; a malformed reply leaves -1, so uploadNext shows the connection error.
	 */
	private void InitUpload() {
		uploadStatusText.setText("Start sending data...");
		uploadStatusBar.setProgress(0);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("testid", TestID);
		params.put("a", GlobalVars.gAppID);
		// url to post data
		client.post(GlobalVars.gInitUploadTestURL, params,
				new JsonHttpResponseHandler() {
					// When the json response has been received
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						try {
							// Retrieve the status
							int Status = object.getInt("Status");
							String StatusText = object.getString("StatusText");
							if (Status < 0) {
								uploadStatusText.setText(StatusText);
								if ((Status == -2) || (Status == -4))
									GlobalVars.gCanViewWithoutUpload = true;
								uploadCloseButton.setVisibility(View.VISIBLE);
								return;
							} else {
								RemoteID = object.getInt("Id");
							}
						} catch (JSONException e) {
							RemoteID = -1;
						}
						uploadNext();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						uploadStatusText
								.setText("Aw, SNAP! Something went wrong connecting with IE Server");
						uploadCloseButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						uploadStatusText
								.setText("Aw, SNAP! Something went wrong connecting to IE Server");
						uploadCloseButton.setVisibility(View.VISIBLE);
					}

				});
	}

	/**
	 * Files over 10,000,000 bytes stop the chain with a message. Otherwise the file is posted with
	 * the remote id, question id and user name. Status 0 moves on to the next question; a missing
	 * or other status, or any failure, shows the generic error.
	 */
	private void doUploadAnswer(final IEQuestion question) {
		RequestParams params = new RequestParams();
		File myFile = new File(question.getWaveFilePath4Test());
		if (myFile.length() > 10000000) {
			// More than 10Mb
			if (uploadDialog != null) {
				uploadStatusText.setText("Aw, SNAP! File too big to upload");
				uploadCloseButton.setVisibility(View.VISIBLE);
			}
		} else {
			uploadStatusBar.setProgress(0);
			uploadStatusText.setText("Uploading question "
					+ String.valueOf(question.ID));
			try {
				params.put("answer", myFile);
			} catch (IOException e1) {
			}
			AsyncHttpClient client = new AsyncHttpClient();

			params.put("id", RemoteID);
			params.put("QuestionID", String.valueOf(question.ID));
			params.put("username", GlobalVars.gUserName);

			// url to post data
			client.post(GlobalVars.gUploadTestURL, params,
					new JsonHttpResponseHandler() {

						@Override
						public void onProgress(long bytesWritten, long totalSize) {
							if (uploadStatusBar != null) {
								// Example: 250000 of 1000000 bytes gives 25; the result is clamped
								// to 0 to 100 before it reaches the bar.
								long percentage = bytesWritten * 100 / totalSize;
								if (percentage > 100)
									percentage = 100;
								if (percentage < 0)
									percentage = 0;
								uploadStatusBar.setProgress((int) percentage);
								String status = "Uploading "
										+ String.valueOf(question.ID) + "..."
										+ "(" + String.valueOf(bytesWritten)
										+ "/" + String.valueOf(totalSize) + ")";
								uploadStatusText.setText(status);
							}
						}

						// When the json response has been received
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject object) {
							int Status = -1;
							try {
								Status = object.getInt("Status");
							} catch (JSONException e) {
							}
							if (Status == 0) {
								uploadStatusText
										.setText("Answer uploaded successfully");
								uploadNext();
							} else
								Error();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Error();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String res, Throwable t) {
							Error();
						}

					});
		}
	}

	/**
	 * Shows a generic message and the close button; the upload stops where it failed and starts
	 * over from the beginning the next time sharing is tried.
	 */
	private void Error() {
		uploadStatusText.setText("Aw, SNAP! Something went wrong");
		uploadCloseButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Built once and reused; Now closes it and runs the sharing checks of btnUploadHandler.
	 */
	private void showUploadRemindDialog() {
		if (uploadRemindDialog == null) {
			uploadRemindDialog = new Dialog(DoATestActivity.this);
			uploadRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadRemindDialog.setContentView(R.layout.dialog_upload_remind);
			uploadRemindDialog.setCancelable(false);
			Button dialogCancel = (Button) uploadRemindDialog
					.findViewById(R.id.buttonUploadRemindLater);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
				}
			});

			Button dialogOK = (Button) uploadRemindDialog
					.findViewById(R.id.buttonUploadRemindNow);
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
					btnUploadHandler();
				}
			});
		}
		uploadRemindDialog.show();
	}

	private void showReviewsForTest(IETest test) {
		Intent intent = new Intent(this, OnlineTestReviewActivity.class);
		intent.putExtra("TestID", test.TestID);
		startActivity(intent);
	}

	/**
	 * Without a test only Close is shown. During a test only the mic level is shown. Afterwards
	 * the model-answer button appears only when the test has a model answer or downloaded answers.
	 */
	private void updateButtonsState() {
		if (mTest == null) {
			btnShowQuestions.setVisibility(View.GONE);
			btnAnswer.setVisibility(View.GONE);
			btnUpload.setVisibility(View.GONE);
			btnOnlineAnswer.setVisibility(View.GONE);
		} else if (isTestInProgress) {
			btnUpload.setEnabled(false);
			btnOnlineAnswer.setEnabled(false);
			btnUpload.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnOnlineAnswer.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnUpload.setVisibility(View.GONE);
			btnOnlineAnswer.setVisibility(View.GONE);
			btnShowQuestions.setVisibility(View.GONE);
			btnAnswer.setVisibility(View.GONE);
			txtNumOnlineAnswers.setVisibility(View.GONE);
			imgMicVol.setVisibility(View.VISIBLE);
		} else {
			imgMicVol.setVisibility(View.GONE);
			btnShowQuestions.setVisibility(View.VISIBLE);
			btnAnswer.setVisibility(View.VISIBLE);
			btnUpload.setVisibility(View.VISIBLE);
			btnOnlineAnswer.setVisibility(View.VISIBLE);
			if (NumOnlineAnswers > 0)
				  txtNumOnlineAnswers.setVisibility(View.VISIBLE);
			btnUpload.setEnabled(true);
			btnOnlineAnswer.setEnabled(true);
			btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));

			if ((!mTest.ModelAnswer) && (!mTest.hasDownloadedAnswers())) {
				btnAnswer.setVisibility(View.GONE);
				btnAnswer.setEnabled(false);
				btnAnswer.setTextColor(Color
						.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			} else {
				btnAnswer.setVisibility(View.VISIBLE);
				btnAnswer.setEnabled(true);
				btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			}
			// A shared test shows Shared with both sharing buttons green.
			if (mTest.hasUploaded()) {
				btnUpload.setText("Shared");
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				btnOnlineAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			} else {
				btnUpload.setText("Share Answers");
				// Unshared, the share button is yellow when DoneProcessing is 1 and gray
				// otherwise; online answers are green only when viewing without upload is allowed.
				if (mTest.DoneProcessing == 1)
					btnUpload.setTextColor(Color
							.parseColor(GlobalVars.gYELLOW_COLOR));
				else
					btnUpload.setTextColor(Color
							.parseColor(GlobalVars.gGRAY_COLOR));
				if (GlobalVars.gCanViewWithoutUpload) {
					btnOnlineAnswer.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR));
				} else
					btnOnlineAnswer.setTextColor(Color
							.parseColor(GlobalVars.gYELLOW_COLOR));
			}
		}
	}

	/**
	 * Built once and reused; agreeing records the choice and re-enters btnUploadHandler, which
	 * then moves on to the user name check.
	 */
	private void showTOU() {
		if (TOUDialog == null) {
			TOUDialog = new Dialog(DoATestActivity.this);
			TOUDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			TOUDialog.setContentView(R.layout.dialog_upload_termsofuse);
			TOUDialog.setCancelable(false);
			Button dialogCancel = (Button) TOUDialog
					.findViewById(R.id.buttonTermsOfUseCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
				}
			});

			Button dialogOK = (Button) TOUDialog
					.findViewById(R.id.buttonTermsOfUseOK);
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
					TOUAgreed();
					btnUploadHandler();
				}
			});
		}
		TOUDialog.show();
	}

	/**
	 * Sets the global flag for this run and stores the agreement so later runs can skip the
	 * dialog.
	 */
	private void TOUAgreed() {
		GlobalVars.gHasShownTOU = true;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.TOUAgreed();
		db.close();
	}

	/**
	 * Formats the time since testStartTime as mm:ss; example: 125000 ms gives 125 s, 2 minutes and
	 * 5 seconds, shown as "02:05". Minutes are padded only below 10, so 100 minutes or more show
	 * three digits. It reposts itself every second whether or not a test runs.
	 */
	private Runnable timerUpdateRunnable = new Runnable() {
		public void run() {
			if (isTestInProgress && isRunning) {
				Date now = new Date();
				long time = now.getTime() - testStartTime.getTime();

				int nSecs = (int) time / 1000;
				int nMin = nSecs / 60;
				nSecs = nSecs - nMin * 60;
				String text = "";
				if (nMin < 10)
					text += "0";
				text += String.valueOf(nMin);
				text += ":";
				if (nSecs < 10)
					text += "0";
				text += String.valueOf(nSecs);
				tvTestTime.setText(text);
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Removes whitespace from the test id and compares it, ignoring case, with each trimmed entry
	 * of the comma-separated list; example: id "T 12" matches entry "t12". A match only sets
	 * ModelAnswer to true and never clears it. An empty list, used on failure, matches nothing and
	 * leaves the button to downloaded answers.
	 */
	private void updateNumSamples(final String testlist) {
		if (mTest == null)
			return;
		String id = mTest.TestID.replaceAll("\\s", "");
		String[] ids = testlist.split(",");
		for (String test : ids) {
			if (test.trim().equalsIgnoreCase(id)) {
				mTest.ModelAnswer = true;
				break;
			}
		}
		if ((!mTest.ModelAnswer) && (!mTest.hasDownloadedAnswers())) {
			btnAnswer.setEnabled(false);
			btnAnswer.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnAnswer.setVisibility(View.GONE);
		} else {
			btnAnswer.setEnabled(true);
			btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			btnAnswer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the server which tests have model answers; a malformed reply or a failed request is
	 * handled like an empty list.
	 */
	private void getTestsWithSampleAnswers() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("a", GlobalVars.gAppID);
		// url to post data
		client.post(GlobalVars.gGetTestsWithSamplesURL, params,
				new JsonHttpResponseHandler() {
					// When the json response has been received
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						try {
							String testlist = object.getString("TestList");
							updateNumSamples(testlist);
						} catch (JSONException e) {
							updateNumSamples("");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						updateNumSamples("");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						updateNumSamples("");
					}

				});
	}

	/**
	 * Rebuilds the list as each question followed by a playable bubble for its recording. A
	 * recording bubble is added only for a timed question that is not the Section 2 preparation
	 * pause and has a recorded file. Errors for a single question are skipped, and the question
	 * index goes back to -1.
	 */
	private void showQuestions() {
		btnShowQuestions.setText("Hide Questions");
		mAdapter.setPlayRowAllowed(true);
		ArrayList<BubbleMessage> responses = new ArrayList<BubbleMessage>();
		BubbleMessage msg, msgRe;
		for (int i = 0; i < mTest.Questions.size(); i++) {
			IEQuestion q = mTest.Questions.get(i);
			try {
				msg = new BubbleMessage(false, q.DecryptedQuestionText);
				responses.add(msg);
				 if ((q.MaxTimeAllowed != 0) &&
						  ((q.Section != 2) || (q.MaxTimeAllowed != 60)))
						  {  
				try {
					
							if (q.hasRecordedFile()) {
								msgRe = new BubbleMessage(true, "");
								msgRe.waveFileName = q.getWaveFilePath4Test();
								responses.add(msgRe);
							}
						
						
				} catch (IllegalStateException e1) {
				}
				
							  }
			} catch (Exception ex) {
			}
		}
		mAdapter.setData(responses);
		mTest.CurrentQuestionIndex = -1;
	}

	/**
	 * Clears every bubble, the same step startATest uses before a fresh test.
	 */
	private void hideQuestions() {
		btnShowQuestions.setText("Show Questions");
		mAdapter.removeAllMessages();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The choice is kept in a global, so it carries over to later tests and to onCreate.
	 */
	private void showHideQuestions() {
		GlobalVars.gShowTestQuestions = !GlobalVars.gShowTestQuestions;
		if (GlobalVars.gShowTestQuestions)
			showQuestions();
		else
			hideQuestions();
	}

	/**
	 * Plays the row's file from the start after reset, so the single player can move between rows.
	 * Show Questions is disabled while a row plays and re-enabled by completion or by stopping
	 * that row. If the file cannot be played, the row is set back to stopped and no row is marked
	 * as playing.
	 */
	private void playBubble(BubbleMessage msg, int pos) {
		try {
			CurrentReviewingRow = pos;
			rowReviewPlayer.reset();
			rowReviewPlayer.setDataSource(msg.waveFileName);
			rowReviewPlayer.prepare();
			rowReviewPlayer.start();
			mAdapter.setPlayingState(pos);
			btnShowQuestions.setEnabled(false);
			btnShowQuestions.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		} catch (Exception e) {
			CurrentReviewingRow = -1;
			mAdapter.stopPlaying(pos);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A player in a wrong state is simply left as is; the row is always marked stopped.
	 */
	private void stopBubble(BubbleMessage msg, int pos) {
		try {
			if (rowReviewPlayer.isPlaying())
				rowReviewPlayer.stop();
		} catch (IllegalStateException ex) {
		}
		mAdapter.stopPlaying(pos);
		mAdapter.notifyDataSetChanged();
		CurrentReviewingRow = -1;
	}

	/**
	 * Creates the player and its listeners on the first request. A tap on the playing row stops
	 * it, and a tap on another row stops the old one and plays the new one. A stored row beyond
	 * the list size is only cleared, so that tap plays nothing; example: row 9 stored after the
	 * list shrank to 6.
	 */
	private void playOrStop(BubbleMessage msg, int pos) {
		if (rowReviewPlayer == null) {
			rowReviewPlayer = new MediaPlayer();
			rowReviewPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mAdapter.stopPlaying(CurrentReviewingRow);
							mAdapter.notifyDataSetChanged();
							CurrentReviewingRow = -1;
							btnShowQuestions.setEnabled(true);
							btnShowQuestions.setTextColor(Color
									.parseColor(GlobalVars.gGREEN_COLOR));

						}
					});

			rowReviewPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mAdapter.setProgress(0, CurrentReviewingRow);
							lvMessages.postDelayed(onEveryHalfSecond, 500);
						}
					});
		}

		if (CurrentReviewingRow >= 0) {
			if (CurrentReviewingRow >= mAdapter.getCount())
				CurrentReviewingRow = -1;
			else {
				BubbleMessage currentBubble = mAdapter
						.getItem(CurrentReviewingRow);
				if (CurrentReviewingRow == pos) {
					stopBubble(currentBubble, pos);
					btnShowQuestions.setEnabled(true);
					btnShowQuestions.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR));
				} else {
					stopBubble(currentBubble, CurrentReviewingRow);
					playBubble(msg, pos);
				}
			}
		} else {
			playBubble(msg, pos);
		}
	}

	/**
	 * Turns the scaled sample back into a percentage of 32767 and picks one of 11 icons. Below 0.9
	 * the level is 0; at or above it the level is at least 8. Example: 1.0 gives 8.24, shown as 8,
	 * the first level icon; 6.0 gives 49.4, shown as 49, the sixth.
	 */
	private void updateMicVol(final double v) {
		GUIHandler.post(new Runnable() {
			@Override
			public void run() {
			    double p;
			    p = v *2700*100 / 32767; //(v/32767 *100) => percentage			
				int percentage;
			    if (p>100)
			    p=100;
			    if (p<0)
			     p=0;
				if (v<0.9)
					percentage=0;
				else
				{	percentage = (int) (p);
				
				 if (percentage < 8)
					 percentage=8;
				}
				if (percentage < 8)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol0);
				else if (percentage < 15)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol1);
				else if (percentage < 25)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol2);
				else if (percentage < 35)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol3);
				else if (percentage < 40)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol4);
				else if (percentage < 45)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol5);
				else if (percentage < 50)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol6);
				else if (percentage < 60)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol7);
				else if (percentage < 80)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol8);
				else if (percentage < 90)
					imgMicVol.setImageResource(R.drawable.ic_mic_vol9);
				else
					imgMicVol.setImageResource(R.drawable.ic_mic_vol10);

			}
		});
	}
}
