package com.welrelio.ie101;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.ie101.billing.IabHelper;
import com.welrelio.ie101.billing.IabResult;
import com.welrelio.ie101.billing.Inventory;
import com.welrelio.ie101.billing.Purchase;
import com.welrelio.ie101.billing.SkuDetails;
import com.welrelio.ie101Model.IEDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Store screen for the single item "com.welrelio.ie101.alltests". The caller gets RESULT_OK through the
 * Done button only when an unlock happened here, and RESULT_CANCELED otherwise.
 */
public class IEStoreActivity extends Activity {
	
	Handler handler;
	
	Button btnBuyTest;
	Button btnDone;
	
	TextView txtTestNum;
	TextView txtTestPrice;
	TextView txtTestDesc;
	TextView txtStatus;
	
	int PartNo;
	
	int Result;
	
	// The helper object
	IabHelper mHelper;
	
	static final int RC_REQUEST = 10020;	// (arbitrary) request code for the purchase flow
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Kept so a recreated screen restores PartNo from saved state; onCreate reads the intent
		// extras only when there is no saved state.
		savedInstanceState.putInt("PartNo",PartNo);
		super.onSaveInstanceState(savedInstanceState);
	}
	
    @Override 
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_iestore);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
	    // The dim amount takes effect only together with FLAG_DIM_BEHIND.
	    lp.dimAmount = 0.75f;
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        if (savedInstanceState != null) {
        	//recover
        	PartNo = savedInstanceState.getInt("PartNo");
        }
        else {
		    // get the passed extras from intent
	        Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	        	PartNo = extras.getInt("PartNo");
	        }     	
        }
	    
	    // Pins the screen to its current orientation while this screen is open. From API 9 on, the
	    // display rotation picks between the normal and the reverse variant.
	    lockOrientation();
        
        txtTestDesc = (TextView)findViewById(R.id.textViewStoreTestDesc);
        txtTestNum = (TextView)findViewById(R.id.textViewStoreTestNumUnlock);
        txtTestPrice = (TextView)findViewById(R.id.textViewStoreTestPrice);
        txtStatus = (TextView)findViewById(R.id.textViewStoreStatus);
        btnBuyTest = (Button)findViewById(R.id.buttonStoreBuyTest);
        btnDone = (Button)findViewById(R.id.buttonStoreDone);
        
        // A PartNo of 0, which is also the value when no extra was passed, hides the "current
        // feature is locked" text.
        if (PartNo == 0) {
        	TextView txtViewDes = (TextView)findViewById(R.id.textViewIEStoreCurrentFeatureIsLocked);
        	if (txtViewDes != null)
        		txtViewDes.setVisibility(View.GONE);
        }
        
        btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				//clean up and leave
				doneBuying();
				
			}
        });
        
        btnBuyTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// launch
				startBuyingTests();
				
			}
        });
        
        // Buy stays disabled until the store answers. Done is re-enabled straight away, so the
        // user can leave even if the store never connects.
        mTestBought = false;
        
        startBuyingGUI();
        btnDone.setEnabled(true);
        
        handler = new Handler();
       
        InAppOK = false;
        // Stays 0 until DoBuyTests runs. doneBuying reports success only for 1.
        Result = 0;
        
        initStore();
        
        // Starts an asynchronous chain: setup, then an owned-items query, then initPrices (a price
        // query), then showPrices, then moreItemsBought. Each step runs from the callback of the
        // one before it.
        prepareForBuying();
        
    }
	
    private float getValueFromPrice(String TestPrice) {
    	String TandP = "";
    	float ret = 0.0f;
    	for(int i= 0; i < TestPrice.length(); i++){
    		char ch = TestPrice.charAt(i);
    		if (ch == '.' || ch == ',')
    			TandP = TandP + String.valueOf(ch);
    		if (Character.isDigit(ch))
    			TandP = TandP + String.valueOf(ch);
    	}
    
    	if (TandP.length() > 0) {
    		try {
    			ret = Float.parseFloat(TandP);
    		} catch(NumberFormatException nfe) {
    			// not a float value
    		}
    	}
    
    	return ret;
    }
    
    private void initStore() {
    	txtTestPrice.setText("");
    	
    	IEDatabaseHandler db = new IEDatabaseHandler(this);
    	int numTestsLocked = db.getNumTestsLocked();
    	db.close();

    	// For example, 12 locked tests gives "12 tests will be unlocked".
    	txtTestNum.setText(String.valueOf(numTestsLocked)+" tests will be unlocked");
    }
    
    
    @SuppressLint("InlinedApi")
	private void lockOrientation() {
        final int orientation = getResources().getConfiguration().orientation;
        switch (orientation)
        {
           case  Configuration.ORIENTATION_PORTRAIT:
		        // if API 9 and after
		        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        else {
		        	switch (getWindowManager().getDefaultDisplay().getRotation()) 
		        	{
		        		case Surface.ROTATION_90:
		        		case Surface.ROTATION_180:
		        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
		        			break;
     
		        		default:
		        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        			break;
		        	}
		        }	
    	       break;
           case  Configuration.ORIENTATION_LANDSCAPE:
		        // if API 9 and after
		        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        else {
		        	switch (getWindowManager().getDefaultDisplay().getRotation()) 
		        	{
		        		case Surface.ROTATION_0:
		        		case Surface.ROTATION_90:
		        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			        		break;
		        		
		        		case Surface.ROTATION_180:
		        		case Surface.ROTATION_270:
		        		default:
		        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE  );
		        			break;     		
		        	}
		        }
     	       break;
        }
    }
	
	private void moreItemsBought(final boolean testbought) {
        
		// An item already owned in the inventory gets written to the database again, so ownership
		// is restored on this device too.
		if (testbought) {
			DoBuyTests();
			if (PartNo == 4) {
				//data was purchased during the intro slides 
				Result = 1;
			}
		}
		
		
		// set the text and disable buttons on screen
		handler.post(new Runnable() {
			  @Override
			  public void run() {
				  // The buy button stays enabled only while the item is not owned.
				  btnBuyTest.setEnabled(!testbought);
				  if (testbought) {
					  btnBuyTest.setText("Unlocked");
					  btnBuyTest.setTextColor(Color.GRAY);
				  }
				  else
					  btnBuyTest.setTextColor(Color.parseColor(GlobalVars.gORANGE_COLOR));
			  }
		});
		
	}
	
    private void prepareForBuying() {

    	try {
	    	InAppOK = false;
	    	txtStatus.setText("Preparing store...");
	    	 
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
			// Create the helper, passing it our context and the public key to verify signatures with
		    mHelper = new IabHelper(IEStoreActivity.this, base64EncodedPublicKey);
			
			// enable debug logging (for a production application, you should set this to false).
		    mHelper.enableDebugLogging(false);
		        
		    // start setup. This is asynchronous and the specified listener
		    // will be called once setup completes.
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		           if (!result.isSuccess()) {
			           // Oh noes, there was a problem.
			           txtStatus.setText("Error: Problem setting up Google Play in-app billing");
		           }
		           else {
			           // Hooray, IAB is fully set up!
		        	   // query the items we own
		        	   if (mHelper != null) {
		        		   // InAppOK turns true only after setup succeeds. Until then,
		        		   // startBuyingTests shows an error instead of launching a purchase.
		        		   InAppOK = true;
		        		   mHelper.queryInventoryAsync(mGotInventoryListener);
		        	   }
		           }
		        }
		    });
    	}
    	catch(Exception e) {
    		// Any exception while creating or starting the helper leaves InAppOK false.
    		txtStatus.setText("Cannot connect to our Store. Please try again later.");
    	}
    }
	
	// listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
        	
        	// Have we been disposed of in the meantime? If so, quit.
        	if (mHelper != null) {
	            if (result.isFailure()) {
	                Toast.makeText(IEStoreActivity.this, // context
	                        "Failed to query inventory (could be due to no internet connection)", // text
	                        Toast.LENGTH_SHORT).show(); // how long to display the message.
	                return;
	            }

	            if (inventory != null) {
		            // Only remembered here. showPrices later passes it to moreItemsBought, after
		            // the price has been shown.
		            mTestBought = inventory.hasPurchase("com.welrelio.ie101.alltests");
		            
	                initPrices();
	            }
        	}
        }
    };
	
	///////// PRICES /////////
	boolean InAppOK;
	
	
	private void initPrices() {
		 List<String> additionalSkuList = new ArrayList<String>();
		 additionalSkuList.add("com.welrelio.ie101.alltests"); 
		 // The true argument requests SKU details for the listed item, so the price can be read in
		 // mQueryFinishedListener.
		 mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
	}
	
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
			if (mHelper != null) {
		        if (result.isFailure()) {
		        	// handle error here
		        	txtStatus.setText("Error: Problem connecting to our Store (check your internet connection)");
		        }
		        else if (inv != null) {
			        String TestPrice;
			        SkuDetails testDetails = inv.getSkuDetails("com.welrelio.ie101.alltests");
			        // The price text stays empty when there are no details or the price is null,
			        // so the price field shows blank.
			        TestPrice = "";
			        if (testDetails != null)
			        	TestPrice = testDetails.getPrice();
			        
			        if (TestPrice == null)
			        	TestPrice = "";
			        	
			        showPrices(TestPrice);
		        }
			}
	    }
	};
	
	
	boolean mTestBought;
	
	private void showPrices(final String TestPrice) {		

		handler.post(new Runnable() {
			  @Override
			  public void run() {
			  
				txtTestPrice.setText(TestPrice);
				
				String html = "Get the <font color='#00EE00'>no-ads</font> version for <font color='#00EE00'>free</font> with any purchase!";
				txtStatus.setText(Html.fromHtml(html));
        		moreItemsBought(mTestBought);
			  }
		});       
		
	}
	
	
	///////// BUYING /////////
	
	// listener that's called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
         public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
         if (mHelper != null) {
            if (result.isFailure()) {
                Toast.makeText(IEStoreActivity.this, // context
                        "Purchase could not be completed", // text
                        Toast.LENGTH_LONG).show(); // how long to display the message.
                
                stopBuyingGUI();
                return;
            }
                
            // check which item was bought
            if (purchase.getSku().equals("com.welrelio.ie101.alltests")) {
				DoBuyTests();
				Toast.makeText(IEStoreActivity.this, // context
						"Thanks heaps for your purchase!", // text
						Toast.LENGTH_LONG).show(); // how long to display the message.
			}
                
			// Must run after DoBuyTests, because it decides the button state from the gAppID value
			// that DoBuyTests sets.
			stopBuyingGUI();
         }
       }
 	};

    
 	/**
 	 * Writes the unlock to the database, sets the global unlock flag read by stopBuyingGUI, and
 	 * sets Result so Done reports RESULT_OK. Each database handler is closed right after its
 	 * single call.
 	 */
 	private void DoBuyTests() {
        IEDatabaseHandler db = new IEDatabaseHandler(this); 
	    db.enableAllTests();
	    db.close();
	    
	    IEDatabaseHandler db2 = new IEDatabaseHandler(this);
	    db2.TestsBought();
	    db2.close();
	    
	    GlobalVars.gAppID = GlobalVars.gAPP_UNLOCKED;
	    
        Result = 1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Nulling the helper makes every listener that fires after destruction do nothing, since
		// each one checks mHelper first.
		if (mHelper != null){
			try {
				mHelper.dispose();
				mHelper = null;
			}
			catch(Exception e) {	
				
			}		
		}
		
		// Releases the fixed orientation set by lockOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
	}
	
	private void doneBuying() {
		if (Result == 1)
			// data was purchased
			setResult(Activity.RESULT_OK);
		else
			// data was not purchased
			setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void startBuyingGUI() {
		btnBuyTest.setEnabled(false);
		btnDone.setEnabled(false);
		btnBuyTest.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));	
	}
		
	private void stopBuyingGUI() {
		// Reads the global flag, so an unlock made on an earlier visit also shows as Unlocked.
		if (GlobalVars.gAppID == GlobalVars.gAPP_UNLOCKED) {
		 btnBuyTest.setText("Unlocked");
		 btnBuyTest.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		 btnBuyTest.setEnabled(false);
		}
		else {
			btnBuyTest.setTextColor(Color.parseColor(GlobalVars.gORANGE_COLOR));
			btnBuyTest.setEnabled(true);
		}
		btnDone.setEnabled(true);
	}
	
	private void startBuyingTests() {
		startBuyingGUI();		
		
		String payload = "dmc1779";
		if (mHelper == null) {
			Toast.makeText(this, // context
					"Error: Cannot start Google In-App Billing", // text
					Toast.LENGTH_LONG).show(); // how long to display the message.
			return;
		}
		
		if (InAppOK) {
			try {
				// Clears the helper's in-progress async marker first. Otherwise launchPurchaseFlow
				// throws IllegalStateException while an earlier query is still marked as running.
				// That exception is still caught below, and gives Buy and Done back.
				mHelper.flagEndAsync();
				mHelper.launchPurchaseFlow(this,
						"com.welrelio.ie101.alltests",
						RC_REQUEST,
						mPurchaseFinishedListener,
						payload);
			}
			catch(IllegalStateException ex) {
				Toast.makeText(this, // context
						"Cannot connect to our store. Please retry in a few seconds.", // text
						Toast.LENGTH_SHORT).show(); // how long to display the message.
				stopBuyingGUI();
			}
		}	
		else {
			Toast.makeText(this, // context
					"Error: Cannot start Google In-App Billing", // text
					Toast.LENGTH_LONG).show(); // how long to display the message.
		}
	}
		
	/** Called when a launched activity returns a result */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      
	    // Pass on the activity result to the helper for handling
	    if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	// listener that's called when we finish querying the items to consume
	IabHelper.QueryInventoryFinishedListener mConsumeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (mHelper != null) {	        	
		        if (result.isFailure()) {
		            Toast.makeText(IEStoreActivity.this, // context
		                    "Failed to query inventory (could be due to no internet connection)", // text
		                    Toast.LENGTH_SHORT).show(); // how long to display the message.
		            return;
		        }
			
	            // we own the test?
        	    boolean TestBought = inv.hasPurchase("com.welrelio.ie101.alltests");
        
				// Do we have the test? if so consume it!
				if (GlobalVars.TESTING && TestBought) {
						
					mHelper.consumeAsync(inv.getPurchase("com.welrelio.ie101.alltests"), new IabHelper.OnConsumeFinishedListener() {    
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							if(!result.isFailure())
								Toast.makeText(IEStoreActivity.this, // context
										"Tests consumed", // text
										Toast.LENGTH_LONG).show(); // how long to display the message.
						}
					});
				}
			}	
        }
    };

	// block hard key
	@Override
	public void onBackPressed() {

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is created only in TESTING builds; returning false shows no menu.
    	boolean ret = false;
    	if (GlobalVars.TESTING) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.iestore, menu);
	        ret = true;
    	}
        return ret;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		// Handle item selection
		 switch (item.getItemId()) {
		 	case R.id.menu_iestore_consume:
		 				consumeItems4Testing();
		 				break;
		 	case R.id.menu_iestore_exit:
		 				//just exit
		 				finish();
		 				break;
		 	default: ret = super.onOptionsItemSelected(item);
		 } // switch
		
		return ret;
	}
    
    private void consumeItems4Testing() {
    	if (GlobalVars.TESTING) {
        	if (mHelper == null)
        		Toast.makeText(this, // context
        				"In app hasn't started", // text
        				Toast.LENGTH_LONG).show(); // how long to display the message.
        	else 
        		mHelper.queryInventoryAsync(mConsumeInventoryListener);
    	}
    }
    
}
