/*
 * Plays back the sample answers of one test. The test and its sample questions come from the local
 * database. In replay, each question is spoken with the shared text-to-speech engine, its recorded
 * answer is played, and chat-style bubbles are appended to a list. Control passes through
 * callbacks: speech finishes, then playRecordedAnswer runs, then the replay player completes, then
 * askNextQuestion runs, until nextQuestion returns null and stopReplay ends the run. If answers
 * are not yet on the device, a dialog downloads each question's audio file and then its text file,
 * one HTTP callback chaining to the next. Replay and download share mTest.CurrentQuestionIndex as
 * their cursor and rewind it to -1 before walking it.
 */
package com.welrelio.ie101V1;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class SampleTestActivity extends Activity {
	private Context context;
	/**
	 * The list handed to the adapter at creation; replay and showQuestions later swap the
	 * adapter's data to responses.
	 */
	private ArrayList<BubbleMessage> messages;
	/**
	 * Question and answer bubbles in list order; playOrStop looks up the bubble currently playing
	 * here by CurrentReviewingRow.
	 */
	private ArrayList<BubbleMessage> responses;

	private ListView listViewDetails;
	private Button btnReplay;
	private Button btnShowQuestions;
	/**
	 * Plays a single tapped answer bubble and is created lazily in playOrStop; it is separate from
	 * myplayer, which drives replay.
	 */
	private MediaPlayer rowReviewPlayer = null;
	private TestReviewDetailsAdapter mAdapter;
	/**
	 * Adapter position being played by rowReviewPlayer, or -1 when nothing is playing.
	 */
	private int CurrentReviewingRow = -1;
	/**
	 * True from startReplay until stopReplay; the speech listeners check it so an utterance
	 * finishing after a stop does not advance the replay.
	 */
	private boolean isReplaying = false;
	private Handler GUIHandler;
	/**
	 * Replay player; stopReplay releases it and sets it to null, and startReplay builds a new one
	 * with its completion listener.
	 */
	private MediaPlayer myplayer = null;

	private ProgressDialog pd;
	/**
	 * The Start button handler reads 3 as "close the screen"; startReplay treats 0 as a fresh run
	 * and clears responses.
	 */
	private int ReplayStatus = 0; // 0 - empty, 1 - playing, 2 - stopped, 3-
									// finish
	private IETest mTest;
	/**
	 * Question being asked in replay or fetched in download; it becomes null once nextQuestion
	 * runs out, which stopReplay uses to choose between Close and Resume.
	 */
	private IEQuestion currentQuestion;
	private String TestID = "";
	private boolean hasPaused = false;
	/**
	 * Counts bubble plays while ads are on; loads are triggered at the 4th and 12th play and the
	 * count returns to 0 after passing 20, so play 21 resets it.
	 */
	private int mSampleViews = 0;

	/**
	 * Chooses the layout without the banner and gates every ad call in this class.
	 */
	private boolean mNoAds = false;

	Button downloadButton;
	Dialog downloadDialog;
	Button downloadCloseButton;
	// The download request whose reply moves the download on. Abort clears it, so a reply that
	// was still on its way is dropped.
	FileAsyncHttpResponseHandler downloadHandler;
	ProgressBar downloadProgressBar;
	TextView downloadStatus;

	private AdView adMob;
	private InterstitialAd interstitial;
	/**
	 * Makes loadInterstitial use the first delay once and the second delay afterwards.
	 */
	private boolean isFirstAd = false;
	private Handler adHandler;
	/**
	 * Keeps the runnable from starting a second interstitial load while one is pending; it is
	 * cleared on load failure and after an ad is shown.
	 */
	private boolean isInterstitialLoading;

	/**
	 * Requests an interstitial; loadInterstitial posts it with a delay and playBubble posts it
	 * directly.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if (!isInterstitialLoading) {
				isInterstitialLoading = true;
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("58E4B5516E5F557A9854F6EAAE6F30F9")
						.build();
				interstitial.loadAd(adRequest);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long iGap;

		mNoAds = true;

		// Time since the last ad click; a gap shorter than GlobalVars.gBetweenClicks also selects
		// the no-ads layout.
		iGap = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		if (iGap < GlobalVars.gBetweenClicks) {
			mNoAds = true;
		}

		if (mNoAds) {
			setContentView(R.layout.activity_sample_test_noads);
		} else {
			setContentView(R.layout.activity_sample_test);
		}

		context = this;
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lockOrientation();

		// A saved state wins over the intent so a recreated activity reopens the same test.
		if (savedInstanceState != null) {
			TestID = savedInstanceState.getString("TestID");
		} else {
			Bundle extras = getIntent().getExtras();
			TestID = extras.getString("TestID");
		}
		if (TestID == null)
			TestID = "";

		// All views and listeners are wired only for a non-empty test id; with an empty id only
		// the ad setup and GUIHandler run.
		if (TestID.length() > 0) {

			responses = new ArrayList<BubbleMessage>();

			IEDatabaseHandler db = new IEDatabaseHandler(this);
			mTest = db.getTest(TestID);
			// The test's question list is replaced with the sample subset, which replay and
			// download both walk.
			mTest.Questions = db.getQuestionsOfTestSample(TestID);
			db.close();

			messages = new ArrayList<BubbleMessage>();
			mAdapter = new TestReviewDetailsAdapter(this, messages);
			// Tapping play on a bubble routes here with the bubble and its adapter position.
			mAdapter.addPlayRequestListener(new PlayRequestListener() {

				@Override
				public void PlayRequestEventReceived(PlayRequestEvent event) {
					BubbleMessage msg = event.question;
					int pos = event.Pos;
					playOrStop(msg, pos);
				}
			});
			listViewDetails = (ListView) findViewById(R.id.listViewSampleDetails);
			listViewDetails.setAdapter(mAdapter);
			listViewDetails.setDivider(null);

			btnShowQuestions = (Button) findViewById(R.id.buttonSampleShowQuestions);
			btnShowQuestions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showQuestions();
				}
			});

			btnReplay = (Button) findViewById(R.id.buttonSampleStart);
			// One button cycles the replay: Start or Resume begins it, Stop ends it, and Close
			// (status 3, set once all questions are done) finishes the screen.
			btnReplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (ReplayStatus == 3) {
						finish();
					} else if (!isReplaying) {
						startReplay();
					} else {
						stopReplay();
					}
				}
			});

			downloadButton = (Button) findViewById(R.id.buttonDownloadTestSampleDetails);
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadButtonHandler();
				}
			});

			TextView tvTestID = (TextView) findViewById(R.id.textViewSampleTestID);
			tvTestID.setText("Sample Answers for " + mTest.TestName);

			InitTTS();
			initActionBar();
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// A music volume under 3 triggers two long toasts asking the user to raise it.
			if (currentVolume < 3) {
				Toast.makeText(this,
						"Your volume is too LOW. You may not hear the quetions well",
						Toast.LENGTH_LONG).show();
				Toast.makeText(this, "Please turn your phone's volume UP",
						Toast.LENGTH_LONG).show();
			}

			// Shows either the replay buttons or the download button, depending on whether answers
			// are already downloaded.
			UpdateGUI();
		}

		if (!mNoAds) {
			adMob = (AdView) findViewById(R.id.ad_sample_test);
			if (adMob != null) {
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("58E4B5516E5F557A9854F6EAAE6F30F9")
						.build();
				adMob.setAdListener(new AdListener() {
					public void onAdLeftApplication() {
						clearAds();
					}
				});
				adMob.loadAd(adRequest);
			}

			// The first interstitial load waits MilliSecsBetweenAds1; later loads wait
			// MilliSecsBetweenAds2.
			isFirstAd = true;
			adHandler = new Handler();

			mSampleViews = 0;
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
			interstitial.setAdListener(new AdListener() {
				public void onAdLeftApplication() {
					clearAds();
				}

				public void onAdFailedToLoad(int errorCode) {
					// Clearing the flag lets the next posted runnable try another load.
					isInterstitialLoading = false;
				}
			});

			loadInterstitial();
		}

		// Created last; addMessageToListView, stopReplay and loadQuestionsWithResponses all post
		// to it, so none of them may run before onCreate ends.
		GUIHandler = new Handler();
	}

	@Override
	protected void onPause() {
		// Replay is stopped whenever the screen leaves the foreground; hasPaused makes onResume
		// ask the user how to continue.
		if (isReplaying) {
			stopReplay();
			hasPaused = true;
		}

		if (!mNoAds) {
			if (adMob != null) {
				adMob.pause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasPaused) {
			hasPaused = false;
			showDialogForActionOnResume();
		}

		if (!mNoAds) {
			if (adMob != null) {
				adMob.resume();
			}
		}
	}

	// restart from begining
	private void restartReview() {
		// The index is rewound here, and status 1 makes startReplay skip its own reset of
		// responses and the index.
		mAdapter.removeAllMessages();
		mTest.CurrentQuestionIndex = -1;
		ReplayStatus = 1;
		startReplay();
	}

	// remove last question and all of its responses,then resume
	private void resumeLastQuestion() {
		BubbleMessage msg;

		// Answer bubbles are the left ones; the loop strips trailing answers and stops at the
		// first bubble that is not left, or when the list is empty.
		while (true) {
			msg = mAdapter.getLastMessage();
			if (msg != null) {
				if (msg.left) {
					mAdapter.removeLastMessage(); // if this message is left,
													// then delete it too
				} else {
					break;
				}
			} else {
				break;
			}
		}

		mAdapter.removeLastMessage(); // this is the last question that need to
										// be removed

		if (mTest.CurrentQuestionIndex >= 0) {
			// this will be increased when resume is called
			mTest.CurrentQuestionIndex--;
		}

		ReplayStatus = 1;
		startReplay();
	}

	private void showDialogForActionOnResume() {
		// Offers three ways to continue after an interruption: Resume calls startReplay with the
		// status stopReplay left, Restart rewinds through restartReview, and Exit Review finishes.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("IE Speaking");
		alertDialog
				.setMessage("Sample test has been interrupted. What would you like to do now?");

		alertDialog.setPositiveButton("Resume",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startReplay();
					}

				});

		alertDialog.setNegativeButton("Exit Review",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		alertDialog.setNeutralButton("Restart",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restartReview();
					}
				});

		alertDialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the test id is kept; onCreate reloads everything else from the database.
		outState.putString("TestID", TestID);
		super.onSaveInstanceState(outState);
	}

	private void loadInterstitial() {
		// The delay is chosen before isFirstAd is cleared, so only the very first call uses the
		// first interval.
		if (isFirstAd) {
			adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
		} else {
			adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds2);
		}
		isFirstAd = false;
	}

	private void showInterstitials() {
		if (!mNoAds) {
			try {
				// Shows only an ad that is already loaded, then schedules the next load; any
				// exception is ignored so navigation continues.
				if (interstitial != null && interstitial.isLoaded()) {
					interstitial.show();
					isInterstitialLoading = false;
					loadInterstitial();
				}
			} catch (Exception ex) {

			}
		}
	}

	private void playBubble(BubbleMessage msg, int pos) {
		try {
			if (!mNoAds) {
				mSampleViews++;
				// With plays counted from 1, loads are posted on plays 4 and 12 of each cycle of
				// 21.
				if (mSampleViews == 4 || mSampleViews == 12) {
					try {
						adHandler.post(runnable);
					} catch (Exception e) {
					}
				}
				if (mSampleViews > 20) {
					mSampleViews = 0;
				}
			}

			CurrentReviewingRow = pos;
			// reset clears any earlier source so setDataSource is accepted; prepare is
			// synchronous, so start can follow directly.
			rowReviewPlayer.reset();
			rowReviewPlayer.setDataSource(msg.waveFileName);
			rowReviewPlayer.prepare();
			rowReviewPlayer.start();

			mAdapter.setPlayingState(pos);

			// Replay and Show Questions stay disabled until the completion listener in playOrStop,
			// or a second tap on the same row, re-enables them.
			btnReplay.setEnabled(false);
			btnShowQuestions.setEnabled(false);

			btnReplay.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnShowQuestions.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		} catch (Exception ex) {
			// If any step fails, the row is cleared and its bubble returns to the stopped state.
			CurrentReviewingRow = -1;
			mAdapter.stopPlaying(pos);
		}
		mAdapter.notifyDataSetChanged();

	}

	private void stopBubble(BubbleMessage msg, int pos) {
		// isPlaying and stop can throw IllegalStateException in some player states; it is
		// swallowed so the bubble and row are still reset.
		try {
			if (rowReviewPlayer != null) {
				if (rowReviewPlayer.isPlaying()) {
					rowReviewPlayer.stop();
				}
			}
		} catch (IllegalStateException ex) {

		}

		mAdapter.stopPlaying(pos);
		mAdapter.notifyDataSetChanged();
		CurrentReviewingRow = -1;
	}

	private void playOrStop(BubbleMessage msg, int pos) {
		// The player is created once. Its completion listener resets the row, restores both
		// buttons and may show an interstitial. Its prepared listener starts half-second progress
		// polling.
		if (rowReviewPlayer == null) {
			rowReviewPlayer = new MediaPlayer();
			rowReviewPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mAdapter.stopPlaying(CurrentReviewingRow);
							mAdapter.notifyDataSetChanged();
							CurrentReviewingRow = -1;

							btnReplay.setEnabled(true);
							btnShowQuestions.setEnabled(true);

							btnReplay.setTextColor(Color
									.parseColor(GlobalVars.gGREEN_COLOR2));
							btnShowQuestions.setTextColor(Color
									.parseColor(GlobalVars.gGREEN_COLOR2));

							showInterstitials();
						}
					});
			rowReviewPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mAdapter.setProgress(0, CurrentReviewingRow);
							listViewDetails.postDelayed(onEveryHalfSecond, 500);
						}
					});
		}

		// Three cases: nothing playing starts pos; tapping the playing row stops it; tapping
		// another row stops the old one, then starts pos. If the stored row is past the end of
		// responses, it is only reset, so that tap plays nothing.
		if (CurrentReviewingRow >= 0) {
			if (CurrentReviewingRow >= responses.size()) {
				CurrentReviewingRow = -1;
			} else {
				BubbleMessage currentBubble = responses
						.get(CurrentReviewingRow);

				if (CurrentReviewingRow == pos) {
					stopBubble(currentBubble, pos);

					btnReplay.setEnabled(true);
					btnShowQuestions.setEnabled(true);

					btnReplay.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR2));
					btnShowQuestions.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR2));
				} else {
					// another message is being playing then stop it
					stopBubble(currentBubble, CurrentReviewingRow);
					playBubble(msg, pos);
				}
			}
		} else {
			playBubble(msg, pos);
		}
	}

	/**
	 * Updates the progress of the playing row every 500 ms and re-posts itself while the player is
	 * playing. For example, 1500 ms into a 6000 ms file gives 1500*100/6000 = 25.
	 */
	private Runnable onEveryHalfSecond = new Runnable() {
		@Override
		public void run() {
			int currentpos;
			int total;
			int pos;

			if (CurrentReviewingRow > 0) {
				if (listViewDetails != null) {
					currentpos = rowReviewPlayer.getCurrentPosition();
					total = rowReviewPlayer.getDuration();

					// A zero or unknown duration skips the update, which also avoids dividing by
					// zero.
					if (total > 0) {
						pos = (currentpos * 100) / total;
						if (pos > 100)
							pos = 100;
						mAdapter.setProgress(pos, CurrentReviewingRow);
					}
				}
				if (rowReviewPlayer.isPlaying()) {
					listViewDetails.postDelayed(onEveryHalfSecond, 500);
				}
			}
		}
	};

	@SuppressLint("InlinedApi")
	private void lockOrientation() {
		int rotation;

		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Before Gingerbread the reverse orientations are not available, so only plain
			// portrait or landscape is requested.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				rotation = getWindowManager().getDefaultDisplay().getRotation();

				// In portrait, a rotation of 90 or 180 is treated as upside down and mapped to
				// reverse portrait.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				rotation = getWindowManager().getDefaultDisplay().getRotation();

				// In landscape, rotations 0 and 90 keep normal landscape, and 180, 270 or any
				// other value use reverse landscape.
				switch (rotation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				}
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// The up arrow behaves like back: it may show an interstitial, then closes the screen.
		case android.R.id.home:
			showInterstitials();
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdkVersion = Build.VERSION.SDK_INT;

		try {
			// The action bar exists only from Honeycomb; errors are ignored because the up arrow
			// is optional.
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();

				if (ac != null) {
					ac.setDisplayHomeAsUpEnabled(true);
				}
			}

		} catch (Exception ex) {

		}
	}

	private void addMessageToListView(final BubbleMessage msg,
			final boolean andRemoveLastMessage) {
		// Posted to the main thread because callers include speech callbacks and a timer thread;
		// the selection scrolls the list to its newest bubble.
		GUIHandler.post(new Runnable() {
			public void run() {
				if (andRemoveLastMessage) {
					mAdapter.removeLastMessage();
				}
				mAdapter.add(msg);
				mAdapter.notifyDataSetChanged();
				listViewDetails
						.setSelection(listViewDetails.getCount() - 1);
			}
		});
	}

	private void startReplay() {
		// Status 0 means a fresh run, so responses are cleared and the question cursor rewinds.
		if (ReplayStatus == 0) {
			responses.clear();
			mTest.CurrentQuestionIndex = -1;
		}
		ReplayStatus = 1;
		isReplaying = true;

		if (myplayer == null) {
			myplayer = new MediaPlayer();
			// Each finished answer recording asks the next question, which keeps the replay chain
			// moving.
			myplayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							askNextQuestion();
						}
					});
		}

		// Tapping single rows is disabled during replay because both players would otherwise
		// compete.
		mAdapter.setPlayRowAllowed(false);
		btnShowQuestions.setEnabled(false);
		btnShowQuestions.setTextColor(Color
				.parseColor(GlobalVars.gDISABLETEXT_COLOR));

		btnReplay.setText("Stop");

		mAdapter.setData(responses);

		// play recent reponse
		int size = responses.size();
		// To resume, the last bubble decides: a question whose MaxAllowed is 0 moves on, anything
		// else replays currentQuestion's answer, and an empty list starts with the next question.
		if (size > 0) {
			BubbleMessage msg = responses.get(size - 1);
			if (msg.MaxAllowed == 0) {
				askNextQuestion();
			} else {
				playRecordedAnswer();
			}
		} else {
			askNextQuestion();
		}
	}

	private void stopReplay() {
		isReplaying = false;

		// stop, reset and release are each guarded; the player is then set to null so a later
		// startReplay builds a fresh one.
		if (myplayer != null) {
			try {
				if (myplayer.isPlaying()) {
					myplayer.stop();
				}
			} catch (IllegalStateException ex) {

			}

			try {
				myplayer.reset();
				myplayer.release();
			} catch (Exception ex) {

			}
		}
		myplayer = null;

		if (GlobalVars.gTTS != null) {
			try {
				GlobalVars.gTTS.stop();
			} catch (Exception ex) {

			}
		}

		// UI changes are posted; a null currentQuestion means every question was asked, so the
		// button becomes Close (status 3), otherwise Resume (status 2).
		GUIHandler.post(new Runnable() {
			public void run() {

				if (currentQuestion == null) {
					btnReplay.setText("Close");
					ReplayStatus = 3;
					showInterstitials();
				} else {
					ReplayStatus = 2;
					btnReplay.setText("Resume");
				}

				btnShowQuestions.setEnabled(true);
				btnShowQuestions.setTextColor(Color
						.parseColor(GlobalVars.gGREEN_COLOR2));

				mAdapter.setPlayRowAllowed(true);
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Runs on the AsyncTask's worker thread, so it touches the adapter only through the posted
	 * runnable at the end.
	 */
	private void loadQuestionsWithResponses() {
		BubbleMessage msg;

		boolean hasResponse;
		String sResponse;

		responses.clear();
		for (int i = 0; i < mTest.Questions.size(); i++) {
			IEQuestion q = mTest.Questions.get(i);

			try {
				msg = new BubbleMessage(false, q.DecryptedQuestionText);

				// Questions with MaxTimeAllowed 0, and section 2 questions with 60, get no bubbles
				// at all.
				if ((q.MaxTimeAllowed != 0)
						&& ((q.Section != 2) || (q.MaxTimeAllowed != 60))) {

					hasResponse = true;
					try {
						sResponse = mTest.getAnswerScripts(q.Section,
								String.valueOf(q.ID));
						// An empty script becomes a placeholder bubble with no audio file.
						if (sResponse.length() == 0) {
							hasResponse = false;
							sResponse = "[No Sample Answer for this question]";
						}

						BubbleMessage msgRe = new BubbleMessage(true,
								sResponse);

						String filePath = mTest.getModelSoundFilePath(
								q.Section, String.valueOf(q.ID));

						if (hasResponse) {
							msgRe.waveFileName = filePath;
						} else {
							msgRe.waveFileName = "";
						}

						// With a positive time limit a pair is added only when a script exists;
						// otherwise the pair is added even with the placeholder. For example,
						// section 1 with limit 45 and no script adds nothing.
						if (q.MaxTimeAllowed > 0) {
							if (hasResponse) {
								responses.add(msg);
								responses.add(msgRe);
							}
						} else {
							responses.add(msg);
							responses.add(msgRe);
						}
					} catch (Exception ex) {

					}
				}
			} catch (Exception ex) {

			}
		}

		GUIHandler.post(new Runnable() {
			public void run() {
				mAdapter.setPlayRowAllowed(true);
				mAdapter.setData(responses);
				btnReplay.setText("Start");
				// Status 0 makes the next Start clear this list and replay from the first
				// question.
				ReplayStatus = 0;

				btnShowQuestions.setEnabled(true);
				btnShowQuestions.setTextColor(Color
						.parseColor(GlobalVars.gGREEN_COLOR2));
			}
		});
	}

	private void showQuestions() {
		// The button stays disabled until loadQuestionsWithResponses posts its re-enable; the
		// progress dialog cannot be cancelled meanwhile.
		mAdapter.removeAllMessages();

		btnShowQuestions.setEnabled(false);
		btnShowQuestions.setTextColor(Color
				.parseColor(GlobalVars.gDISABLETEXT_COLOR));

		// show dialog to let user know that system is preparing the answer of
		// this test

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				pd = new ProgressDialog(context);
				pd.setTitle("IE Speaking");
				pd.setMessage("Loading...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}

			protected Void doInBackground(Void... arg0) {
				loadQuestionsWithResponses();
				return null;
			}

			protected void onPostExecute(Void result) {
				if (pd != null) {
					pd.dismiss();
				}
			}
		};
		task.execute((Void[]) null);
	}

	@SuppressLint("NewApi")
	private void InitTTS() {
		if (GlobalVars.gTTS != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				GlobalVars.gTTS
						.setOnUtteranceProgressListener(new UtteranceProgressListener() {
							@Override
							public void onStart(String utteranceId) {
							}

							@Override
							public void onError(String utteranceId) {
								// An error is handled like completion so a failed utterance does
								// not stall the replay.
								String sID;

								if (isReplaying) {
									sID = String.valueOf(currentQuestion.ID);
									if (utteranceId.equalsIgnoreCase(sID)) {
										if ((currentQuestion.Section == 2)
												&& (currentQuestion.MaxTimeAllowed == 60)) {
											askNextQuestion();
										} else {
											if (currentQuestion.MaxTimeAllowed > 0) {
												playRecordedAnswer();
											} else {
												askNextQuestion();
											}
										}
									}
								}
							}

							@Override
							public void onDone(String utteranceId) {
								String sID;

								if (isReplaying) {
									sID = String.valueOf(currentQuestion.ID);
									if (utteranceId.equalsIgnoreCase(sID)) {
										if ((currentQuestion.Section == 2)
												&& (currentQuestion.MaxTimeAllowed == 60)) {
											askNextQuestion();
										} else {
											if (currentQuestion.MaxTimeAllowed > 0) {
												playRecordedAnswer();
											} else {
												askNextQuestion();
											}
										}

									}
								}
							}
						});
			} else {
				// Before ICE_CREAM_SANDWICH_MR1 only the older completion listener exists, so
				// errors have no separate callback.
				GlobalVars.gTTS
						.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							public void onUtteranceCompleted(String utteranceId) {
								String sID;

								if (isReplaying) {
									sID = String.valueOf(currentQuestion.ID);
									if (utteranceId.equalsIgnoreCase(sID)) {
										if ((currentQuestion.Section == 2)
												&& (currentQuestion.MaxTimeAllowed == 60)) {
											askNextQuestion();
										} else {
											if (currentQuestion.MaxTimeAllowed > 0) {
												playRecordedAnswer();
											} else {
												askNextQuestion();
											}

										}
									}
								}
							}
						});
			}
		}
	}

	private void playRecordedAnswer() {
		try {
			String sResponse;
			String filePath = mTest.getModelSoundFilePath(
					currentQuestion.Section,
					String.valueOf(currentQuestion.ID));
			// Preparing before the bubble is added means a missing or unreadable file throws
			// first, adds no bubble, and falls through to the next question.
			myplayer.reset();
			myplayer.setDataSource(filePath);
			myplayer.prepare();

			sResponse = mTest.getAnswerScripts(currentQuestion.Section,
					String.valueOf(currentQuestion.ID));
			BubbleMessage msg = new BubbleMessage(true, sResponse);
			msg.waveFileName = filePath;
			addMessageToListView(msg, false);
			myplayer.start();
		} catch (Exception ex) {
			askNextQuestion();
		}
	}

	private void askNextQuestion() {
		// Advances the shared cursor; null ends the replay through stopReplay.
		currentQuestion = mTest.nextQuestion();
		if (currentQuestion == null) {
			stopReplay();
		} else {
			try {
				BubbleMessage msg = new BubbleMessage(false,
						currentQuestion.DecryptedQuestionText);
				msg.MaxAllowed = currentQuestion.MaxTimeAllowed;

				boolean hasResponse = true;

				String sResponse = mTest.getAnswerScripts(
						currentQuestion.Section,
						String.valueOf(currentQuestion.ID));
				if (sResponse.length() == 0) {
					hasResponse = false;
				}

				// A question with a time limit but no sample script is skipped by asking the next
				// one recursively.
				if ((currentQuestion.MaxTimeAllowed > 0) && (!hasResponse)) {
					askNextQuestion();
				} else {
					addMessageToListView(msg, false);
					HashMap<String, String> myHashRender = new HashMap<String, String>();
					// The question ID becomes the utterance id that the InitTTS listeners compare
					// against; QUEUE_FLUSH drops any speech still queued.
					myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							String.valueOf(currentQuestion.ID));
					if (GlobalVars.gTTS != null) {
						GlobalVars.gTTS
								.speak(currentQuestion.DecryptedQuestionText,
										TextToSpeech.QUEUE_FLUSH, myHashRender);
					} else {
						// Without a speech engine, answers are played directly and other questions
						// advance after 500 ms on a timer thread.
						if (currentQuestion.MaxTimeAllowed > 0) {
							playRecordedAnswer();
						} else {
							Timer timerSleep = new Timer();
							timerSleep.schedule(new TimerTask() {
								@Override
								public void run() {
									askNextQuestion();
								}
							}, 500);
						}

					}
				}
			} catch (Exception ex) {

			}
		}
	}

	@Override
	protected void onDestroy() {
		// stopReplay releases the replay player; the row player is released separately below.
		stopReplay();
		try {
			if (rowReviewPlayer != null) {
				if (rowReviewPlayer.isPlaying()) {
					rowReviewPlayer.stop();
				}
				// A pending progress update must not read the released player.
				CurrentReviewingRow = -1;
				rowReviewPlayer.release();
			}
		} catch (Exception ex) {

		}

		if (!mNoAds) {
			if (adMob != null) {
				adMob.destroy();
			}
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	private void clearAds() {
		// The click time lets the next onCreate within gBetweenClicks choose the no-ads layout;
		// the banner is destroyed and hidden right away.
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;

		if (adMob != null) {
			try {
				adMob.destroy();
				adMob.setVisibility(View.GONE);
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public void onBackPressed() {
		showInterstitials();
		super.onBackPressed();
	}

	private void downloadButtonHandler() {
		downloadAnswers();
	}

	private void downloadAnswers() {
		// The dialog and its views are built once and reused for later downloads.
		if (downloadDialog == null) {
			downloadDialog = new Dialog(SampleTestActivity.this);
			downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			downloadDialog.setContentView(R.layout.dialog_download_sample);

			downloadCloseButton = (Button) downloadDialog
					.findViewById(R.id.buttonDialogDownloadSampleClose);
			downloadCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadHandler = null;
					downloadDialog.dismiss();
				}
			});

			// download progress bar
			downloadProgressBar = (ProgressBar) downloadDialog
					.findViewById(R.id.progressDialogDownloadAnswer);

			downloadStatus = (TextView) downloadDialog
					.findViewById(R.id.textViewDialogDownloadStatus);
		}

		downloadDialog.show();
		doDownloadAnswers();
	}

	private void doDownloadAnswers() {
		// The cursor rewinds to -1 so downloadNext starts at the first question; the close button
		// reads Abort while files are in flight.
		if (TestID.length() > 0) {

			mTest.CurrentQuestionIndex = -1;

			downloadCloseButton.setText("Abort");
			downloadNext();
		} else {
			Error();
		}
	}

	private void doDownloadAnswerMP3() {
		String fileName;
		fileName = mTest.getModelSoundFileName(currentQuestion.Section,
				String.valueOf(currentQuestion.ID));

		downloadStatus.setText("Downloading data for question "
				+ String.valueOf(mTest.CurrentQuestionIndex + 1)
				+ ". Please be patient.");
		downloadProgressBar.setProgress(10);

		AsyncHttpClient client = new AsyncHttpClient();
		// The audio file is fetched from the base URL plus "samples/" plus the file name of the
		// test's model sound.
		String url = GlobalVars.gBaseURL + "samples/" + fileName;

		client.get(url, downloadHandler = new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final File response) {
				// A reply whose handler is no longer the current one came from an aborted or
				// superseded request and is ignored.
				if (this != downloadHandler)
					return;
				boolean ret;
				String filePath;

				filePath = mTest.getModelSoundFilePath(
						currentQuestion.Section,
						String.valueOf(currentQuestion.ID));

				// The temporary download is moved to the path that replay reads; a failed move is
				// reported as a storage error.
				ret = response.renameTo(new File(filePath));
				if (ret) {
					doDownloadAnswerTxt();
				} else {
					ErrorSavingFile();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				if (this != downloadHandler)
					return;
				// A failed audio download for section 2 with limit 59 is skipped; any other
				// failure stops the download with an error.
				if ((currentQuestion.Section == 2)
						&& (currentQuestion.MaxTimeAllowed == 59)) {
					downloadNext();
				} else {
					Error();
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Percentage clamped to 0..100; for example, 250000 of 1000000 bytes gives 25, and
				// an unknown total of -1 turns 5000 bytes into -500000, shown as 0.
				int percent = (int) (100 * bytesWritten / totalSize);
				if (percent > 100)
					percent = 100;
				if (percent < 0)
					percent = 0;
				downloadProgressBar.setProgress(percent);
			}
		});
	}

	private void ErrorSavingFile() {
		// Leaves the dialog open with a Close button; closing clears downloadHandler.
		downloadStatus
				.setText("Aw, SNAP! Could not write data to your device. No space left?");
		downloadCloseButton.setText("Close");
	}

	/**
	 * Runs only after the audio file was saved; success moves on to the next question.
	 */
	private void doDownloadAnswerTxt() {
		String fileName;
		fileName = mTest.getModelTextFileName(currentQuestion.Section,
				String.valueOf(currentQuestion.ID));

		downloadStatus.setText("Downloading data for question "
				+ String.valueOf(mTest.CurrentQuestionIndex + 1)
				+ ". Please be patient.");
		downloadProgressBar.setProgress(10);

		AsyncHttpClient client = new AsyncHttpClient();
		String url = GlobalVars.gBaseURL + "samples/" + fileName;

		Log.d("dmc", "downloading text: " + fileName);

		client.get(url, downloadHandler = new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final File response) {
				if (this != downloadHandler)
					return;
				boolean ret;
				String filePath;
				filePath = mTest.getModelTextFilePath(
						currentQuestion.Section,
						String.valueOf(currentQuestion.ID));
				ret = response.renameTo(new File(filePath));
				if (ret) {
					downloadNext();
				} else {
					ErrorSavingFile();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				if (this != downloadHandler)
					return;
				Error();
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				int percent = (int) (100 * bytesWritten / totalSize);
				if (percent > 100)
					percent = 100;
				if (percent < 0)
					percent = 0;
				downloadProgressBar.setProgress(percent);
			}
		});
	}

	/**
	 * Skips the same questions as loadQuestionsWithResponses (limit 0, or section 2 with 60) and
	 * ends with DoneDownload once nextQuestion returns null.
	 */
	private void downloadNext() {
		boolean OK2Download;

		OK2Download = false;
		while (true) {
			currentQuestion = mTest.nextQuestion();
			if (currentQuestion == null) {
				OK2Download = false;
				DoneDownload();
				break;
			}

			if ((currentQuestion.MaxTimeAllowed == 0)
					|| ((currentQuestion.Section == 2) && (currentQuestion.MaxTimeAllowed == 60))) {
				// skip this question
			} else {
				OK2Download = true;
				break;
			}
		}

		// download the sample answer of this question
		if (OK2Download) {
			doDownloadAnswerMP3();
		}
	}

	private void DoneDownload() {
		downloadStatus.setText("Finishing...");
		downloadProgressBar.setProgress(95);
		// The test records the finished download, and the cursor rewinds so a later replay starts
		// from the first question.
		mTest.DoneDownload();
		mTest.CurrentQuestionIndex = -1;
		downloadDialog.dismiss();

		// Switches the screen from the download button to the replay buttons once
		// hasDownloadedAnswers reports true.
		UpdateGUI();
	}

	private void Error() {
		// Status and button are changed only, so the user sees the message and closes the dialog,
		// which drops any pending reply.
		downloadStatus.setText("Aw, SNAP! Something went wrong");
		downloadCloseButton.setText("Close");
	}

	private void UpdateGUI() {
		// Downloaded answers show and enable Start and Show Questions and hide Download; otherwise
		// both are hidden and disabled and Download is shown.
		if (mTest.hasDownloadedAnswers()) {
			downloadButton.setVisibility(View.GONE);

			btnReplay.setEnabled(true);
			btnShowQuestions.setEnabled(true);

			btnReplay.setVisibility(View.VISIBLE);
			btnShowQuestions.setVisibility(View.VISIBLE);

			btnReplay.setTextColor(Color
					.parseColor(GlobalVars.gGREEN_COLOR2));
			btnShowQuestions.setTextColor(Color
					.parseColor(GlobalVars.gGREEN_COLOR2));
		} else {
			btnReplay.setEnabled(false);
			btnShowQuestions.setEnabled(false);

			btnReplay.setVisibility(View.GONE);
			btnShowQuestions.setVisibility(View.GONE);

			btnReplay.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnShowQuestions.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));

			downloadButton.setVisibility(View.VISIBLE);
		}
	}

}
