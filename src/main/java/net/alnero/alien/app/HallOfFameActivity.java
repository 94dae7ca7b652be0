package net.alnero.alien.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class HallOfFameActivity extends Activity {

	// Sluzi webView na zobrazenie siete
	WebView webView;
	// Tlacidlo zmeny obtiaznosti
	Button difficultyButton;	
	String difficultyText;
	// Tlacidlo zmeny mapy
	Button mapButton;	
	String mapText;

	// TextView na zobrazenie najvyssieho skore
	TextView bestScoreView;
	// Tlacidlo na ulozenie skore na server
	Button saveScoreNejButton;
	
	// Na prihlasovanie hráča a uloženie skore
	AlertDialog.Builder saveDialogBuilder;
	AlertDialog.Builder resultDialogBuilder;
	LayoutInflater inflater;		
	
	// Uzatvara menu a vrati sa do hlavného menu
    @Override
    public void onBackPressed() {
    	// Vratis sa z hall of fame do hlavneho menu
    	AppState.firstRunKey = "HallOfFameReturn";    	
    	// Ukoncenie aktivity
    	finish();    	
    }
	
	
	// Uloha asynchronneho volania na overovanie, posielanie dát na server	
	public class ScoreWebTask extends AsyncTask<String, String, String>  {
		
        @Override
        protected String doInBackground(String... url) {
        	return fetchUrl(url);
        }

        @Override
        protected void onPostExecute(String response) {
            handleResponse(response);
        }

        
        protected String fetchUrl(String... url) {

        	String response = "CONNECTION ERROR";

    		try {
    			response = AppState.fetchUrl(url[0]);
    		} catch (IOException e) {
    		}
    		return response;
    		
    	}
		
        
        protected void handleResponse(String response)
        {
        	
      		// ak prislal odpoved="CONNECTION ERROR", server nie je dostupny
        	if(response.contains("CONNECTION ERROR")) AppState.onlineOk = false;
        	
        	// Odpoved na kontrolu skore
        	if(response.contains("ALIEN_CHECKSCORE"))
        	{
        		// predvolena pozicia skore
        		AppState.remoteScore = 0;
        		// Kontrola prebehla
        		AppState.onlineOk = true;
        		// ak odpoved neobsahuje chybu
        		if(!response.contains("ERROR"))
        		{
        			// za prvymi 20 znakmi su udaje oddelene ;
        			String params[] = response.substring(20).split(";");
        			// Mam odpoved o skore
        			AppState.remoteScore = Integer.valueOf(params[0]);
        			// Mam odpoved o idtag
        			AppState.idTag = params[params.length - 1];
        			if(AppState.remoteScore <= 10 && AppState.idTag.equals("IDTAGNOEXIST")) saveScoreNejButton.setVisibility(View.VISIBLE);        				        			
        		}
        	}
        	
        	
        	// Odpoved na ulozenie skore, pri chybe obsahuje ERROR
        	if(response.contains("ALIEN_SAVESCORE"))
        			{
        				if(!response.contains("ERROR")) 
        				{
        				    resultDialogBuilder = new AlertDialog.Builder(HallOfFameActivity.this);
        				    
        					resultDialogBuilder.setMessage(AppState.playerNick + ", " + getResources().getString(R.string.scrgo_txt_yourscore) + " " +
	        					AppState.longPairs[AppState.hofMapNumber][AppState.scoreIndex].toString() + " " +
		        				getResources().getString(R.string.scrgo_txt_yourscore2) + " " + AppState.remoteScore + ".")
								.setTitle(
										getResources().getString(
												R.string.scrgo_txt_scoresubmited))
			        					.setIcon(
												android.R.drawable.ic_dialog_alert)	
												.setNegativeButton("", null)
												.setPositiveButton("", null)
										        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
										                public void onClick(DialogInterface dialog, int id) {
										                	saveScoreNejButton.setVisibility(View.INVISIBLE);
										                	dialog.cancel();
										                	webView.reload();
										                }
										            }).create().show();
        				}
        			}
        }
    }

	// Nacita stranku hall of fame pre zvolenu mapu a obtiaznost
    public void loadHallOfFame()
    {
    	// Ak je zapnuty network tak nacitaj hall of fame
		if(AppState.isNetworkConnected(getApplicationContext()))
		{
	    	webView = (WebView) findViewById(R.id.act_hof_web_halloffame);
	        webView.loadUrl("http://" + AppState.serverHost + "/" + AppState.serverPath + "/halloffame.php?m=" + AppState.hofMapNumber.toString() + "&d=" + AppState.easyMode.toString());    		
		}
		else 
		{				
			// inak vypise ze nie je siet zapnuta
        	Toast.makeText(HallOfFameActivity.this, getResources().getString( R.string.scrgo_txt_noinet) , Toast.LENGTH_SHORT).show();			
		}
    }
    

    // update tlacidla na zmeneu obtiaznosti hry
    public void clickDifficultyChange(View view)
    {
    	// Zmen texty tlacidla obtiaznosti
		if(AppState.easyMode) 
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_hard);
			AppState.easyMode = false;
		}
		else
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_easy);
			AppState.easyMode = true;
			
		}

		// Update tlacidla na zmenu obtiaznosti
		difficultyButton.setText(difficultyText);
		// Skore inej mapy alebo obtiaznosti nebolo overene na serveri
		saveScoreNejButton.setVisibility(View.INVISIBLE);
		
		loadHallOfFame();	
		updateBestScore();    	
    }
    
    // update tlacidla na zmenu mapy hry
    public void clickMapChange(View view)
    {
    	// Ak presiahol max mapu, znovu na 1
		if(AppState.hofMapNumber + 1 > AppState.maxMap) AppState.hofMapNumber = 1;
		// inak zvys o jedno
		else
		{
			AppState.hofMapNumber = AppState.hofMapNumber + 1;
		}
		mapText = AppState.hofMapNumber.toString();

		if(AppState.hofMapNumber < 10) mapText = "0"+mapText;
		// Update tlacidla na zmenu mapy
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapText);
		// Skore inej mapy alebo obtiaznosti nebolo overene na serveri
		saveScoreNejButton.setVisibility(View.INVISIBLE);

		loadHallOfFame();
		updateBestScore();
    }
    
    
    // Ulozi nejlepsie skore na server, ak je pripojeny
    public void clickSaveScoreNej(View view)
    {    	
    		saveDialogBuilder = new AlertDialog.Builder(HallOfFameActivity.this);

    		inflater = getLayoutInflater();
    		ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.alert_input, null);
    			
    		final TextView nickText = (TextView) parent.findViewById(R.id.alert_input_txt_nick);
    		
    		saveDialogBuilder.setView(parent);
    		saveDialogBuilder.setCancelable(false);	
    		saveDialogBuilder.setNegativeButton(getResources().getString(R.string.scrgo_but_cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}

    		}).setNeutralButton("", null)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

    			public void onClick(DialogInterface dialog, int id) {
    				AppState.playerNick = nickText.getText().toString();    				
    				
    				// Ak je nick validny
    				if(AppState.isAlphanumeric(AppState.playerNick) && !AppState.playerNick.equals("") && AppState.playerNick.length() <= 20)
    				{    
    					// Vytvor string na šifrovanie
    					String stringToEncrypt = 
    							AppState.playerNick + ";" +
    							AppState.hofMapNumber + ";" + 
    							AppState.easyMode + ";" + 
    							AppState.longPairs[AppState.hofMapNumber][AppState.scoreIndex].toString() + ";" + 
    							AppState.stringPairs[AppState.hofMapNumber][AppState.scoreIndex] + 
    							";";

    					// string je v tvare nick;mapa;obtiaznost;skore;idtag;
    					AesEncrypter encrypt = new AesEncrypter();
    					String encryptedString = null;
    					try {
    						encryptedString = AesEncrypter.toHex(encrypt.encrypt(stringToEncrypt));
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    					
    					ScoreWebTask webTask = new ScoreWebTask();
    			    	webTask.execute( // vola savescore.php na serveri
    	    					"http://" + AppState.serverHost + "/" + 
    	        				AppState.serverPath + "/savescore.php?i=" + encryptedString);
    				}
    				// Ak nick nie je validny
    				else 
    				{
						Toast.makeText(HallOfFameActivity.this, getResources().getString( R.string.scrgo_txt_novalidnick), Toast.LENGTH_SHORT).show();                            	
              	  		
    				}
    				dialog.cancel();
    			}
    		}).create().show();
    }    
    
    
    
    
    // Zobrazi v textView pre hraca uz dosiahnute max hodnoty
    private void updateBestScore()
    {
		if(AppState.easyMode) AppState.scoreIndex = 0;
		else
		{
			AppState.scoreIndex = 1;
		}    	
		// update bestScoreView textView  
		bestScoreView
				.setText(
						getResources().getString(R.string.scrmenu_txt_bestscore)
							+ ":\n"
							+ (String.format("%,d",AppState.longPairs[AppState.hofMapNumber][AppState.scoreIndex])).replace(',', ' '));    	    	
    }
    
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bez nadpisu => odstrani title bar z menu
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// FULLSCREEN
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				                  WindowManager.LayoutParams.FLAG_FULLSCREEN);		
    	
        setContentView(R.layout.activity_hall_of_fame);
        
        // Zobrazi v porzi pre obtiaznost aktualny stav alebo co by mal stlacit na zmenu
    	difficultyButton = (Button) findViewById(R.id.act_hof_but_dif_change);
		if(AppState.easyMode)
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_easy);	
		}
		else
		{
			difficultyText = getResources().getString(R.string.scrmenu_button_changediff_hard);	
		}
		difficultyButton.setText(difficultyText);
    	    	
        // Zobrazi aktualnu mapu hall of fame
        mapButton = (Button) findViewById(R.id.act_hof_but_map_change);
		mapText = AppState.hofMapNumber.toString();			
		if(AppState.hofMapNumber < 10) mapText = "0"+mapText;
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapText);
		    	
    	bestScoreView = (TextView) findViewById(R.id.act_hof_txt_bestscore);

		updateBestScore();
		loadHallOfFame();

    	
    	saveScoreNejButton = (Button) findViewById(R.id.act_hof_but_savescorenej);
    	
    	// skry tlacidlo na save score nej, zobrazi sa az po kontrole skore na serveri
    	saveScoreNejButton.setVisibility(View.INVISIBLE);
    	if(AppState.longPairs[AppState.hofMapNumber][AppState.scoreIndex] > 0)
		{ 		
    		
	    	if(AppState.isNetworkConnected(getApplicationContext())) 
	    	{
	    		// Kontrola skore
				ScoreWebTask webTask = new ScoreWebTask();
		    	webTask.execute( // vola checkscore.php na serveri
						"http://" + AppState.serverHost + "/" + 
	    				AppState.serverPath + "/checkscore.php?s=" + 
	    				AppState.longPairs[AppState.hofMapNumber][AppState.scoreIndex].toString() + "&t=" + 
	    				AppState.stringPairs[AppState.hofMapNumber][AppState.scoreIndex]);
	    	}
		}
    }

    
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }    
    
    
}
