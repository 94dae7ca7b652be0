/*
 * Acts as the app's hub: other activities set AppState.firstRunKey and finish, and this activity
 * reads that key to decide what comes next. onCreate sets the key to "FirstRun" on first launch
 * and caches ads. onStart either shows an ad or moves a first-stage key such as "Play" to its "2"
 * form. onResume then either advances a first-stage key itself or starts the matching activity.
 * The "Return" keys lead back to MainMenuActivity, and "MainMenuQuit2" releases the media players
 * and hands off to Exiter.
 */
package net.alnero.alien.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

public class ReklamaActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Finishes only this hub and leaves firstRunKey as it is.
        finish();
    }
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // Bez nadpisu => odstrani title bar z menu
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// FULLSCREEN
  		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
					                  WindowManager.LayoutParams.FLAG_FULLSCREEN);



    	// Spustenie reklamnej sluzby
        AdBuddiz.setPublisherKey("YOUR_PUBLISHER_KEY");
		// Caching here lets onStart ask isReadyToShowAd before showing an ad.
		AdBuddiz.cacheAds(this);
        
        // Pri prvom spusteni
        if(AppState.firstRunKey == null) AppState.firstRunKey = "FirstRun";

        // Displej nezhasina
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        setContentView(R.layout.activity_reklama);
        
        
	}
	
    @Override
    protected void onResume() {
        // First-stage keys only become their "2" form here, and "2" or "Return" keys start the
        // next screen. For example, the menu's Play button sets "Play" and finishes. With no ad,
        // onStart already made it "Play2", so this call starts PlayActivity at once. If an ad was
        // shown, the key is still "Play", so this call only sets "Play2" and PlayActivity starts
        // on a later resume.
        super.onResume();

        // Podla firstRunKey sa posunie stav alebo spusti dalsia aktivita
        if(AppState.firstRunKey.equals("Play"))
        {
        	AppState.firstRunKey = "Play2";
        }
        else if(AppState.firstRunKey.equals("HallOfFameShow"))
        {
        	AppState.firstRunKey = "HallOfFameShow2";
        }
        else if(AppState.firstRunKey.equals("GoalOfTheGameShow"))
        {
        	AppState.firstRunKey = "GoalOfTheGameShow2";
        }
        else if(AppState.firstRunKey.equals("FirstRun"))
        {
        	AppState.firstRunKey = "FirstRun2";
        }
        else if(AppState.firstRunKey.equals("MainMenuQuit"))
        {
        	// kliknul na QUIT v MainMenuActivity
        	AppState.firstRunKey = "MainMenuQuit2";
        }
        
        
        // Ukoncenie hry
        else if(AppState.firstRunKey.equals("MainMenuQuit2"))
        {
        	// uvolnenie prehravacov
        	if(AppState.effectPlayer != null)
        	{
        		// Each player is stopped and released only if it exists.
        		AppState.effectPlayer.stop();
        		AppState.effectPlayer.release();
        	}
        	if(AppState.musicPlayer != null)
        	{
        		AppState.musicPlayer.stop();
        		AppState.musicPlayer.release();
        	}
        	// Spusti Exiter
        	launchExiter();
        }        
        // Navrat z inej aktivity alebo prvy beh
        else if(AppState.firstRunKey.equals("FirstRun2") 
        		|| AppState.firstRunKey.equals("GoalOfTheGameReturn") 
        		|| AppState.firstRunKey.equals("HallOfFameReturn")
        		|| AppState.firstRunKey.equals("PlayReturn"))
        {
        	// Start MainMenuActivity
        	startActivity(new Intent(this, MainMenuActivity.class));
        }
        else if(AppState.firstRunKey.equals("GoalOfTheGameShow2"))
        {
        	// Start Goal of the game
        	startActivity(new Intent(this, GoalOfTheGameActivity.class));
        }
        else if(AppState.firstRunKey.equals("HallOfFameShow2"))
        {
        	// Start Hall of Fame
        	startActivity(new Intent(this, HallOfFameActivity.class));
        }
        else if(AppState.firstRunKey.equals("Play2"))
        {
        	// Start PlayActivity
        	startActivity(new Intent(this, PlayActivity.class));
        }
        
        else finish();
    }

	
    private void launchExiter()
    {
        // NEW_TASK with CLEAR_TASK makes Exiter the only activity in its task, and it is kept out
        // of the recents list.
        startActivity(new Intent(this, Exiter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK));    	
    	
    }

    @Override
    public void onStart() {
        // The return keys skip the ad, so coming back to the menu shows none. When no ad is shown,
        // the else branch advances first-stage keys so the following onResume launches the target
        // straight away. Return keys pass through unchanged.
        super.onStart();
        // Spusti reklamu len ak je zapnuty network  
      	if(AppState.isNetworkConnected(getApplicationContext()) && AdBuddiz.isReadyToShowAd(this) &&
      			!AppState.firstRunKey.equals("GoalOfTheGameReturn") && !AppState.firstRunKey.equals("HallOfFameReturn") &&  !AppState.firstRunKey.equals("PlayReturn"))
      		AdBuddiz.showAd(this);
      	else 
      	{
	        if(AppState.firstRunKey.equals("Play")) AppState.firstRunKey = "Play2";
	        if(AppState.firstRunKey.equals("MainMenuQuit")) AppState.firstRunKey = "MainMenuQuit2";
	        if(AppState.firstRunKey.equals("FirstRun")) AppState.firstRunKey = "FirstRun2";
	        if(AppState.firstRunKey.equals("GoalOfTheGameShow")) AppState.firstRunKey = "GoalOfTheGameShow2";
	        if(AppState.firstRunKey.equals("HallOfFameShow")) AppState.firstRunKey = "HallOfFameShow2";
      	}
    	
    }


    @Override
    public void onStop() {
        super.onStop();
    }
    
    
}
