package net.alnero.alien.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainMenuActivity extends Activity {

	// Dialog na JO alebo NIE quitting 
	AlertDialog.Builder quitDialogBuilder;	
	LayoutInflater inflater;
	
	// Nastavenia hudby a zvukov
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	// Tlacidla v menu hlavnom
	String difficultyText;
	String soundText;
	String mapText;
	Button difficultyButton;
	Button soundButton;
	Button mapButton;	
	// textView zobrazuje najlepsie skore hraca
	TextView bestScoreView;


	// Zobrazi otazku, ci ukoncit hru
	private void showQuitDialog() {
		quitDialogBuilder = new AlertDialog.Builder(
				MainMenuActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		
        quitDialogBuilder.setTitle(
        		getResources().getString(R.string.scrmenu_txt_quitgame_question))
				.setCancelable(false)
				.setIcon(R.drawable.question_icon)
				// Ak stlaci YES
				.setPositiveButton(
						getResources().getString(R.string.global_txt_quitgame_yes),
						new DialogInterface.OnClickListener() {
					        // Vykonny kod pri stlaceni tlacidla YES	
							// uloz prefy pre sound a obtiaznost
							public void onClick(DialogInterface dialog, int id) {
								saveSoundSetting();
								saveCheatSetting();
								AppState.firstRunKey = "MainMenuQuit";
								// Ukoncenie menu, ide sa spat do ReklamaActivity
								finish();
							}
						}
				)
				// Ak stlaci NO
				.setNegativeButton(
						getResources().getString(R.string.global_txt_quitgame_no),
						new DialogInterface.OnClickListener() {
					        // Vykonny kod pri stlaceni tlacidla NO 
							// Zatvori Dialog
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNeutralButton("", null)
				.show();
	}
	
	
	// Ulozi nastavenie zvuku do SharedPrefs
	private void saveSoundSetting()
	{
	    editor = prefs.edit();      		   
	    editor.putBoolean("SoundON", AppState.soundOn);
	    editor.commit();		
	}

	// Ulozi setting na SharedPrefs Cheat val
	private void saveCheatSetting()
	{
	    editor = prefs.edit();      		   
	    editor.putBoolean("CheatON", AppState.cheatOn);
	    editor.commit();		
	}

	// Ulozi setting na SharedPrefs mapu pre hraca
	private void saveMapSetting()
	{
	    editor = prefs.edit();      		   
	    editor.putInt("MapNumber", AppState.mapNumber);
	    editor.commit();		
	}

	
	
    // Zobrazi v textView pre hraca uz dosiahnute max hodnoty
    private void updateBestScore()
    {
		if(AppState.cheatOn) AppState.scoreIndex = 0;
		else
		{
			AppState.scoreIndex = 1;
		}    	
		// update bestScoreView textView  
		bestScoreView
				.setText(
						getResources().getString(R.string.scrmenu_txt_bestscore)
							+ ":\n"
							+ (String.format("%,d",AppState.longPairs[AppState.mapNumber][AppState.scoreIndex])).replace(',', ' '));    	    	
    }
    
    
    
    
	// Otvori webovu stranku, ak je zapnuty network
	public void clickGoToWebAlneRo(View view) {
		// Ak je zapnuty network tak otvor stranku
		if(AppState.isNetworkConnected(getApplicationContext()))
		{
	        Uri uri = Uri.parse("http://www.gamesite.example");
	        startActivity( new Intent(Intent.ACTION_VIEW, uri ) );		
		}
		else 
		{				
			// inak vypise ze nie je siet zapnuta
        	Toast.makeText(MainMenuActivity.this, getResources().getString( R.string.scrgo_txt_noinet) , Toast.LENGTH_SHORT).show();			
		}
	}
	
	
    // Spusti aktivitu pre Goal of The Game
    public void clickGoalOfTheGame(View view)
    {
        AppState.firstRunKey = "GoalOfTheGameShow";
        // Ukoncenie MainMenuActivity a ide sa do ReklamaActivity, kde sa public void onResume()
        finish();    	
    }

    
    // Spusti aktivitu pre Hall of Fame
    public void clickHallOfFame(View view)
    {
		// Ak je zapnuty network tak nacitaj hall of fame
		if(AppState.isNetworkConnected(getApplicationContext()))
		{
			AppState.firstRunKey = "HallOfFameShow";
	        // Ukoncenie MainMenuActivity a ide sa do ReklamaActivity, kde sa public void onResume()
	        finish();				
		}
		else 
		{				
			// inak vypise ze nie je siet zapnuta
        	Toast.makeText(MainMenuActivity.this, getResources().getString( R.string.scrgo_txt_noinet) , Toast.LENGTH_SHORT).show();			
		}
       	 
    }


    
        
    // Tlacidlo zmeny mapy
    public void clickChangeMap(View view)
    {
    	// Ak presiahol max mapu, znovu na 1
		if(AppState.mapNumber +1 > AppState.maxMap) AppState.mapNumber = 1;
		// inak zvys o jedno
		else
		{
			AppState.mapNumber = AppState.mapNumber +1;
		}
		mapText = AppState.mapNumber.toString();

		if(AppState.mapNumber < 10) mapText = "0"+mapText;
		// Update tlacidla na zmenu mapy
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapText);  

		saveMapSetting();
		updateBestScore();
    	
    }

    // update tlacidla zmeny obtiaznosti
    public void clickDifficultyChange(View view)
    {
    	// Zmen text tlacidla obtiaznosti
		if(AppState.cheatOn) 
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_hard);
			AppState.cheatOn = false;
		}
		else
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_easy);
			AppState.cheatOn = true;
			
		}

		// Update tlacidla na zmenu obtiaznosti
		difficultyButton.setText(difficultyText);
		
		// Zapisem do suboru stav
		saveCheatSetting();
		
		
		updateBestScore();
    	
    }


    // update tlacidla zmeny zvuku
    public void clickSoundChange(View view)
    {
		// Ak je hudba ON tak ju vypni
		if(AppState.soundOn) 
		{
			soundText = getResources().getString(R.string.scrmenu_button_changesnd_off);
			AppState.soundOn = false;
			// ak je vypnuty zvuk, pozastav hudbu
			AppState.musicPlayer.pause();			
		}
		else
		{
			soundText = getResources().getString(R.string.scrmenu_button_changesnd_on);			
			AppState.soundOn = true;

			// ak je zapnuty zvuk, spusti hudbu
			AppState.musicPlayer.start();			
		}

		// Update tlacidla na zmenu hlasitosti/zvuku
		soundButton.setText(soundText);
    	
    	// Zapisem do suboru stav
		saveSoundSetting();
  	
    }

    
    
	// Sprava sa ako quit
	@Override
    public void onBackPressed() {
    	// Ukaze dialog a caka na odpoved ci ukoncit
		showQuitDialog();
    }
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Nastavenia hudby, obtiaznosti a mapy
        prefs = getSharedPreferences("ALIEN", MODE_PRIVATE);
        // Ak sa otvara prvy raz
        if(icicle == null)
        {

    		AppState.firstRun = true;
    		
            AppState.soundOn = prefs.getBoolean("SoundON", true);
            AppState.cheatOn = prefs.getBoolean("CheatON", true);
            AppState.mapNumber = prefs.getInt("MapNumber", 1);
            // Pocet map
            AppState.maxMap = 4;

            // Pociatok pre HALL OF FAME
            // Skore vsetkych map ulozene v SharedPrefs
            AppState.longPairsText = prefs.getString("ScoreVsechMap","");
    		AppState.longPairs = new Long [AppState.maxMap+1][2];
    		// Ak je prazdny nastavim vsetko na 0
    		if(AppState.longPairsText.equals("")) 
    		{
    			for (int i=1; i<=AppState.maxMap; i++)
    			{
        			AppState.longPairs[i][0] = 0L;
        			AppState.longPairs[i][1] = 0L;
    			}
    		}
    		else
    		{
    			AppState.parseLongPairs();
    		}    			

    		// Pre kazdu mapu a kazdu obtiaznost je idTag k skore v longPairs
            AppState.stringPairsText = prefs.getString("ScoreIDtagVsechMap","");
    		AppState.stringPairs = new String [AppState.maxMap+1][2];
    		// Ak je prazdny nastavim predvolene idTagy
    		if(AppState.stringPairsText.equals("")) 
    		{
    			for (int i=1; i<=AppState.maxMap; i++)    			
    			{
        			AppState.stringPairs[i][0] = "IDTAG000";
        			AppState.stringPairs[i][1] = "IDTAG001";
    			}
    		}
    		else
    		{
    			AppState.parseStringPairs();
    		}    			
      		// Server a cesta
    		AppState.serverHost = "gamesite.example";
    		AppState.serverPath = "alien";
    		AppState.onlineOk = false;
    		
    		
    		// Ak je null v halloffame, nastavim podla aktualneho stavu
    		if(AppState.easyMode == null) AppState.easyMode = AppState.cheatOn;
    		if(AppState.hofMapNumber == null) AppState.hofMapNumber = AppState.mapNumber;

    		
        }


        // Bez nadpisu a fullscreen -> musi byt pred setContentView
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// FULLSCREEN
  		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
					                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		

        
        setContentView(R.layout.activity_main_menu);
        
        
    	Resources res = getResources();
    	AppState.screenHeight = res.getDisplayMetrics().heightPixels;
    	AppState.screenWidth = res.getDisplayMetrics().widthPixels;
    	AppState.rows = 40;
    	AppState.cols = 50;
    	AppState.fuelTotal = 30;
    	
    	// Velkost bunky podla mensieho rozmeru obrazovky
    	if(AppState.screenWidth > AppState.screenHeight) AppState.cellSize = AppState.screenHeight/AppState.rows;
    	else AppState.cellSize = AppState.screenWidth/AppState.rows;

    	// Pre vyskakovanie dialogov
    	inflater = getLayoutInflater();

        // Hudba sa vytvori a spusti len raz
    	if(AppState.musicStarted == null || !AppState.musicStarted)
    	{
            AppState.musicPlayer = MediaPlayer.create(this, R.raw.music);
            AppState.musicPlayer.setLooping(true);
            AppState.musicPlayer.start();
            AppState.musicStarted = true;    		
    	}
    	
        // Ak mapa nie je nastavena, nastavim 1
    	if(AppState.mapNumber == null) AppState.mapNumber = 1;
    	
    	bestScoreView = (TextView) findViewById(R.id.act_menu_txt_bestscore);

		if(AppState.cheatOn) AppState.scoreIndex = 0;
		else
		{
			AppState.scoreIndex = 1;
		}    	
		updateBestScore();
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	
    	// Hudba hra dalej len pri prechode na goal of the game alebo hall of fame
    	if(!AppState.firstRunKey.equals("GoalOfTheGameShow") && !AppState.firstRunKey.equals("HallOfFameShow"))
    		if(AppState.musicPlayer.isPlaying()) AppState.musicPlayer.pause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

		if(AppState.cheatOn) difficultyText = getResources().getString(R.string.scrmenu_button_changediff_easy);	
		else
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_hard);				
		}
		difficultyButton = (Button) findViewById(R.id.act_menu_but_dif_change);
		difficultyButton.setText(difficultyText);
    	

    	
    	if(AppState.soundOn)
    	{
    		soundText = getResources().getString(R.string.scrmenu_button_changesnd_on);
    		AppState.musicPlayer.start();

    	}
    	else
    	{
        	AppState.musicPlayer.pause();    		
    		soundText = getResources().getString(R.string.scrmenu_button_changesnd_off);
    	}
		// Definovanie tlacidla na zmenu hlasitosti/zvuku
		soundButton = (Button) findViewById(R.id.act_menu_but_snd_change);
		soundButton.setText(soundText);    	
    	
        // Show actual map
		mapButton = (Button) findViewById(R.id.act_menu_but_changemap);
		mapText = AppState.mapNumber.toString();
		if(AppState.mapNumber < 10) mapText = "0"+mapText;
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapText);
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        
        // Hudba hra dalej len pri prechode na goal of the game alebo hall of fame
    	if(!AppState.firstRunKey.equals("GoalOfTheGameShow2") && !AppState.firstRunKey.equals("HallOfFameShow2"))
    		if(AppState.musicPlayer.isPlaying()) AppState.musicPlayer.pause();
        
    }    
    
    
    
    
    // Spusti hru
    public void clickPlay(View view)
    {
    	AppState.musicPlayer.pause();
        AppState.firstRunKey = "Play";
        finish();
    }

}
