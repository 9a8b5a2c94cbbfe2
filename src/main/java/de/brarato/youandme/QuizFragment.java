/*
 * Runs a time-limited quiz stored in a JSON database. The database is read from a saved copy in
 * app storage, or else from the bundled asset for the app language, and the active quiz is picked
 * from it. The quiz moves through states kept in its own "Status" field: none, questions, summary,
 * coupon and closed. Button clicks write the next state into that JSON object, showNextPage
 * redraws the screen from it, and saveQuizDatabase writes the whole database back so progress
 * lasts across launches. Answer clicks count correct answers and reveal the next button after
 * handler delays, and a coupon is redeemed through a password dialog that closes the quiz on a
 * match.
 */
package de.brarato.youandme;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizFragment extends Fragment{
	
	private WebView littleWebView;
	private WebView bigWebView;
	private Button answerButton1;
	private Button answerButton2;
	private Button answerButton3;
	private Button mainButton;
	
	/**
	 * Set in showQuestion to whichever button got the answer at index 0; answerButtonClicked
	 * compares the clicked button with it by reference.
	 */
	private Button currentRightAnswerButton;
	/**
	 * State changes such as Status, Status_Frage and the correct-answer counter are put into this
	 * object, and saveQuizDatabase then serializes quizDatabase.
	 */
	JSONObject currentQuiz; // aktuelles Quiz (Objekt aus der Quiz-Datenbank)

	private SharedPreferences sharedPreferences;
	
	private Random random;
	
	/**
	 * The file name carries the language code, so each language keeps its own saved progress.
	 */
	private File fileQuizDatabase; // Datendatei mit JSON-Datenbank der DB der Quiz
	JSONObject quizDatabase; // JSON-Datenbank der Quiz
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		sharedPreferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		random = new Random();

		View rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
		this.littleWebView = (WebView)rootView.findViewById(R.id.littleWebView);
		this.bigWebView = (WebView)rootView.findViewById(R.id.bigWebView);
		this.answerButton1 = (Button)rootView.findViewById(R.id.answerButton1);
		this.answerButton2 = (Button)rootView.findViewById(R.id.answerButton2);
		this.answerButton3 = (Button)rootView.findViewById(R.id.answerButton3);
		this.mainButton = (Button)rootView.findViewById(R.id.mainButton);
		
		// Button OnClickListener setzen
		this.answerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerButtonClicked(answerButton1);
			}
		});
		this.answerButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerButtonClicked(answerButton2);
			}
		});
		this.answerButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerButtonClicked(answerButton3);
			}
		});
		this.mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainButtonClicked(mainButton.getText().toString());
			}
		});

		// Quiz lesen (zuerst als Serialized Object, dann als File im Asset-Folder quizpack_1_<Sprache>.txt)
		fileQuizDatabase = new File(getActivity().getFilesDir() + File.separator + "quiz_database_" + sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "de") + ".txt");
		ObjectInputStream objectInStream = null;
	
	    try {
	    	// Versuche gespeicherte Quiz-Datenbank zu oeffnen
	        objectInStream = new ObjectInputStream(new FileInputStream(fileQuizDatabase));
	        String quizDBString = (String) objectInStream.readObject();
	        this.quizDatabase = new JSONObject(quizDBString);
	    } catch (Exception exception) {
	        try{
	        	// Erstelle Quiz-Datenbank aus der Datei im Asset-Ordner
		    	String quizpack = "quizpack_1_" + sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "de") + ".txt";
				InputStream in = getActivity().getAssets().open(quizpack);
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
	            StringBuilder out = new StringBuilder();
	            String newLine = System.getProperty("line.separator");
	            String line;
	            // readLine strips line endings, so the line separator is appended back to keep the
	            // text intact for the JSON parser.
	            while ((line = reader.readLine()) != null) {
	                out.append(line);
	                out.append(newLine);
	            }
	            String jsonQuizDatabase = out.toString();
	            this.quizDatabase = new JSONObject(jsonQuizDatabase);
	        } catch (IOException e) {
	        } catch (JSONException e) {
	        } finally {
	        	if(objectInStream != null){
				    try {
				    	objectInStream.close();
				    } catch (IOException e) {}
	        	}
	        }
	    } finally {
	    	if(objectInStream != null){
			    try {
			    	objectInStream.close();
			    } catch (IOException e) {}
	    	}
	    }
		
		// Aktuelles Quiz suchen (Reihenfolge des Array = Prioritaet)
		try {
			// Array order is priority: a later quiz replaces the chosen one only under the
			// start-time rule below.
			JSONArray quizArray = this.quizDatabase.getJSONArray("Quizze");
			for(int i=0 ; i< quizArray.length() ; i++){
				
				JSONObject quiz = quizArray.getJSONObject(i);
				// A missing Ende or Start stays 0, which the checks below treat as no limit. Both
				// are compared with currentTimeMillis()/1000, so the values are seconds since the
				// epoch.
				int quizEnde = 0;
				try {
					quizEnde = quiz.getInt("Ende");				
				} catch (JSONException e) {}
				int quizStart = 0;
				try {
					quizStart = quiz.getInt("Start");
				} catch (JSONException e) {}
				String quizStatus = null;
				try {
					quizStatus = quiz.getString("Status");
				} catch (JSONException e) {}
				int currentQuizStart = 0;
				try {
					// On the first eligible quiz currentQuiz is still null; the resulting
					// exception is caught and currentQuizStart stays 0.
					currentQuizStart = this.currentQuiz.getInt("Start");
				} catch (Exception e) {}
				
				// A quiz qualifies only if it has not ended and its Status is not
				// Status_Abgeschlossen, so closed quizzes are skipped on every later launch.
				if( (quizEnde == 0) || ( quizEnde >= (System.currentTimeMillis()/1000)) ){	// Quiz ist nicht beendet
					if( (quizStatus == null) || (quizStatus.equalsIgnoreCase("Status_Abgeschlossen") != true) ) {	// Qiuz ist nicht abgeschlossen
						// Noch kein Quiz ausgewaehlt, oder aktuelles Quiz hat einen Start-Zeitpunkt und
						// das neue Quiz hat keinen oder einen frueheren Start-Zeitpunkt
						if( (this.currentQuiz == null) || ( (currentQuizStart != 0) && ( (quizStart == 0) || (quizStart < currentQuizStart) ) ) ) {
							this.currentQuiz = quiz;
						}
						// TODO Quiz mit gleichem Start-Zeit-Punkt !!
					}
				}
			}
		} catch (Exception e) {}	// a database that could not be loaded leaves no quiz: standard page
		
		// Aktuelles Quiz anzeigen
		int quizStart = 0;
		try {
			quizStart = this.currentQuiz.getInt("Start");
		} catch (Exception e) {}
		// Three outcomes: no quiz gives the standard page, a start in the future gives a preview
		// page with no button, and anything else goes to the page for the quiz's status.
		if(this.currentQuiz == null){	// Standard-Seite: Quiz in Kuerze verfuegbar
			showCommonView(getString(R.string.Quiz_Standard_Title), getString(R.string.Quiz_Standard_Text), null);
			
		} else if( (quizStart != 0) && (quizStart > (System.currentTimeMillis()/1000) ) ){ // Vorschau-Seite vom Quiz (Quiz beginnt spaeter)
			String vorschauTitel = "";
			try {
				vorschauTitel = this.currentQuiz.getString("Vorschau_Titel");
			} catch (JSONException e) {}
			String vorschauText = "";
			try {
				vorschauText = this.currentQuiz.getString("Vorschau_Text");
			} catch (JSONException e) {}

			showCommonView(vorschauTitel, vorschauText, null);
				
		} else {
			showNextPage();
		}
		
		return rootView;
	}
	
	// Qiuz Datenbank auf Flash speichern
	private void saveQuizDatabase(){

		// The JSON is written as one serialized String to match readObject in onCreateView. An
		// IOException is ignored, so that save is simply lost.
		try {
			ObjectOutputStream objOutStream = new ObjectOutputStream(new FileOutputStream(this.fileQuizDatabase));
			objOutStream.writeObject(this.quizDatabase.toString());
			objOutStream.close();
		} catch (IOException e) {}
	}

	// Allgemeine Seite anzeigen fuer Standard, Quiz-Beginn, Quiz-Ende, Gutschein
	private void showCommonView(String title, String text, String buttonTitle){
		
		// Hides the question widgets and shows the big page. The main button's text doubles as the
		// action key that mainButtonClicked compares against; a null title hides the button.
		this.littleWebView.setVisibility(View.INVISIBLE);
		this.answerButton1.setVisibility(View.INVISIBLE);
		this.answerButton2.setVisibility(View.INVISIBLE);
		this.answerButton3.setVisibility(View.INVISIBLE);
		
		String htmlString = getHtmlString(title, text);            
		this.bigWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
		this.bigWebView.setVisibility(View.VISIBLE);

		if(buttonTitle != null){
			this.mainButton.setText(buttonTitle);
			this.mainButton.setVisibility(View.VISIBLE);
		} else {
			this.mainButton.setVisibility(View.INVISIBLE);
		}
	}
	
	// Nächste Seite abhängig vom Status anzeigen
	private void showNextPage(){
		
		String status = null;
		try {
			// A quiz without Status has not been started yet and gets the start page with the
			// begin button. A status matching none of the branches leaves the screen unchanged, as
			// does a Gutschein status without a Gutschein object.
			status = currentQuiz.getString("Status");
		} catch (JSONException e) {}		

		if(status == null){ // Start-Seite vom Quiz (Quiz beginnt)
			String beginnTitel = "";
			try {
				beginnTitel = currentQuiz.getString("Beginn_Titel");
			} catch (JSONException e) {}
			String beginnText = "";
			try {
				beginnText = currentQuiz.getString("Beginn_Text");
			} catch (JSONException e) {}

			showCommonView(beginnTitel, beginnText, getString(R.string.Quiz_Begin_Button));
			
		} else if( status.equalsIgnoreCase("Fragen_und_Antworten") ){ // Aktuelle Frage anzeigen
			showQuestion();
			
		} else if (status.equalsIgnoreCase("Auswertung")){	// Ausertung des Quiz
			showSummary();
			
		} else if (status.equalsIgnoreCase("Gutschein")){	// Gutschein-Seite anzeigen
			try {
				JSONObject gutschein = this.currentQuiz.getJSONObject("Gutschein");
				String titel = "";
				try {
					titel = gutschein.getString("Gutschein_Titel");
				} catch (JSONException e) {}
				String text = "";
				try {
					text = gutschein.getString("Gutschein_Text");
				} catch (JSONException e) {}
				String buttonTitle = "";
				try {
					buttonTitle = gutschein.getString("Button_Beschriftung");
				} catch (JSONException e) {}
				
				showCommonView(titel, text, buttonTitle);
			} catch (JSONException e) {}	
		}
	}
	
	// Frage aus Array der Fragen und Antworten mit Status_Frage lesen und anzeigen
	private void showQuestion(){
		
		// ------ Seite mit Frage und Antworten anzeigen

		this.mainButton.setVisibility(View.INVISIBLE);
		this.answerButton1.setEnabled(true);
		this.answerButton2.setEnabled(true);
		this.answerButton3.setEnabled(true);
		this.answerButton1.setTextColor(getResources().getColor(R.color.color_button_black));
		this.answerButton2.setTextColor(getResources().getColor(R.color.color_button_black));
		this.answerButton3.setTextColor(getResources().getColor(R.color.color_button_black));

		try {
			// Status_Frage indexes Fragen_und_Antworten. A missing key or an out-of-range index
			// throws, and the catch at the end skips the remaining steps.
			int questionIndex = this.currentQuiz.getInt("Status_Frage");
			JSONArray fragenUndAntworten = this.currentQuiz.getJSONArray("Fragen_und_Antworten");
			JSONObject frage = fragenUndAntworten.getJSONObject(questionIndex);
			String frageTitel = frage.getString("Frage_Titel");
			String frageText = frage.getString("Frage_Text");
			JSONArray antworten = frage.getJSONArray("Antworten");

			String htmlString = getHtmlString(frageTitel, frageText);            
			this.littleWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);

			// Ersten Button beschriften (Antwort mit Index 0 ist die richtige)
			int rand1 = this.random.nextInt(3);
			this.answerButton1.setText(antworten.getString(rand1));
			if(rand1 == 0){
				this.currentRightAnswerButton = this.answerButton1;
			}
			int answerIndex2 = (rand1 + 1) % 3;
			this.answerButton2.setText(antworten.getString(answerIndex2));
			if(answerIndex2 == 0){
				this.currentRightAnswerButton = this.answerButton2;
			}
			int answerIndex3 = (answerIndex2 + 1) % 3;
			this.answerButton3.setText(antworten.getString(answerIndex3));
			if(answerIndex3 == 0){
				this.currentRightAnswerButton = this.answerButton3;
			}

			// Antworten anzeigen
			this.littleWebView.setVisibility(View.VISIBLE);
			this.answerButton1.setVisibility(View.VISIBLE);
			this.answerButton2.setVisibility(View.VISIBLE);
			this.answerButton3.setVisibility(View.VISIBLE);
			this.bigWebView.setVisibility(View.INVISIBLE);
			
		} catch (JSONException e) {
		}
	}
	
	// Auswertung
	private void showSummary(){
		
		String auswertungText = "";
		int zaehler = 0;

		try {
			// A missing counter means no correct answers yet, so it counts as 0.
			zaehler = this.currentQuiz.getInt("Zaehler_Richtige_Antworten");
		} catch (JSONException e1) {}
		
		try {
			JSONArray fragen = this.currentQuiz.getJSONArray("Fragen_und_Antworten");
			JSONObject auswertung = null;
			try {
				auswertung = this.currentQuiz.getJSONObject("Auswertung");
			} catch (JSONException e) {
				// Without an Auswertung object the threshold stays 0, so every result counts as
				// reached.
				auswertung = new JSONObject();
			}
			int schwellwert = 0;
			try {
				schwellwert = auswertung.getInt("Schwellwert");
			} catch (Exception e) {}

			if(zaehler >= schwellwert){
				String text = "";
				try {
					text = auswertung.getString("Schwellwert_erreicht_Text");
				} catch (Exception e) {}
				// Builds "Part1 count Part2 total Part3 text"; with 3 of 5 questions right this
				// reads Part1 3 Part2 5 Part3 followed by the reached text.
				auswertungText = getString(R.string.Quiz_Summary_Text_Part1) + " " + zaehler + " " +
						getString(R.string.Quiz_Summary_Text_Part2) + " " + fragen.length() + " " + 
						getString(R.string.Quiz_Summary_Text_Part3) + " " + text;
			} else {
				String text = "";
				try {
					text = auswertung.getString("Unter_Schwellwert_Text");
				} catch (Exception e) {}
				auswertungText = getString(R.string.Quiz_Summary_Text_Part1) + " " + zaehler + " " +
						getString(R.string.Quiz_Summary_Text_Part2) + " " + fragen.length() + " " +
						getString(R.string.Quiz_Summary_Text_Part3) + " " + text;
			}
			
			JSONObject gutschein = null;
			try {
				gutschein = this.currentQuiz.getJSONObject("Gutschein");
			} catch (JSONException e) {}

			// A coupon is offered only when the threshold is reached and a Gutschein exists.
			// Otherwise the quiz is closed and saved right away, so it is skipped from the next
			// launch on.
			if( (zaehler >= schwellwert) && (gutschein != null)){
				showCommonView(getString(R.string.Quiz_Summary_Title), auswertungText, getString(R.string.Quiz_Show_Coupon_Button));
			} else {
				showCommonView(getString(R.string.Quiz_Summary_Title), auswertungText, null);
				
				// Quiz-Status auf abgeschlossen setzen
				this.currentQuiz.put("Status", "Status_Abgeschlossen");
				saveQuizDatabase();
			}
			
		} catch (JSONException e) {}
	}
	
	/**
	 * Dispatches on the visible button text by comparing it with the string resources in order.
	 * The coupon title taken from the data is checked last, so a title equal to one of those
	 * resource labels runs that label's branch instead.
	 */
	private void mainButtonClicked(String buttonTitle){

		JSONObject gutschein = null;
		try {
			gutschein = this.currentQuiz.getJSONObject("Gutschein");
		} catch (JSONException e) {}
		// If there is no Gutschein, getString on null throws, the catch handles it, and the title
		// stays "".
		String gutscheinButtonTitle = "";
		try {
			gutscheinButtonTitle = gutschein.getString("Button_Beschriftung");
		} catch (Exception e) {}
		
		try {
			if(buttonTitle.equalsIgnoreCase(getString(R.string.Quiz_Begin_Button))){ // Quiz beginnen

				// Quiz-Status auf Fragen und Antworten setzen, erste Frage setzen
				this.currentQuiz.put("Status", "Fragen_und_Antworten");
				this.currentQuiz.put("Status_Frage", 0);
				showNextPage();
				
			} else if(buttonTitle.equalsIgnoreCase(getString(R.string.Quiz_Next_Question_Button))){ // Nächste Frage

				// Fragenzaehler um 1 erhoehen
				int frage = this.currentQuiz.getInt("Status_Frage");
				frage++;
				this.currentQuiz.put("Status_Frage", frage);
				showNextPage();

			} else if(buttonTitle.equalsIgnoreCase(getString(R.string.Quiz_Show_Summary_Button))){ // Auswertung anzeigen
				
				// Analytics
				try{
					// Analytics only, with every error swallowed. Unlike showSummary there is no
					// default here: without Auswertung or Schwellwert no event is logged, but the
					// state still moves on.
					int zaehler = 0;
					try {
						zaehler = this.currentQuiz.getInt("Zaehler_Richtige_Antworten");
					} catch (JSONException e) {}
					JSONObject auswertung = this.currentQuiz.getJSONObject("Auswertung");
					int schwellwert = auswertung.getInt("Schwellwert");
					if(zaehler >= schwellwert){
						FlurryAgent.logEvent("Quiz_Threshold_reached");
					} else {
						FlurryAgent.logEvent("Quiz_Threshold_not_reached");
					}				
					if( (zaehler >= schwellwert) && (gutschein != null )){
						FlurryAgent.logEvent("Quiz_Get_Coupon");
					}
				} catch (Exception e) {}
				
				// Quiz-Status auf Auswertung setzen
				this.currentQuiz.put("Status", "Auswertung");
				showNextPage();
				
			} else if(buttonTitle.equalsIgnoreCase(getString(R.string.Quiz_Show_Coupon_Button))){ // Gutschein anzeigen
				// Quiz-Status auf Gutschein setzen
				this.currentQuiz.put("Status", "Gutschein");		
				showNextPage();
				
			} else if( (gutschein != null) && buttonTitle.equalsIgnoreCase(gutscheinButtonTitle)){ // Coupon einloesen (Passsword abfragen)

				// Dialog mit Passwort abfragen
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_password, null);
				TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
				tvTitle.setText(getString(R.string.Quiz_Alert_Password_Title));
				final EditText etPassword = (EditText) dialogView.findViewById(R.id.password);
				Button btCancel = (Button) dialogView.findViewById(R.id.button_cancel);
				Button btOk = (Button) dialogView.findViewById(R.id.button_ok);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(dialogView);
				final AlertDialog dialog = builder.create();
				btCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				btOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						passwordDialogOkClicked(etPassword.getText().toString());
						dialog.dismiss();
					}
				});
				dialog.setInverseBackgroundForced(true);
				dialog.show();
			}
			
			// Runs after whichever branch ran, or when none matched. A JSONException thrown inside
			// a branch skips it.
			saveQuizDatabase();
			
		} catch (JSONException e) {}
	}
	
	// Antwort-Buttons
	private void answerButtonClicked(Button button){
		
		// All three buttons are disabled so that only one answer per question is counted;
		// showQuestion enables them again.
		this.answerButton1.setEnabled(false);
		this.answerButton2.setEnabled(false);
		this.answerButton3.setEnabled(false);

		// Reference comparison with the button that showQuestion assigned to answer index 0.
		if(button == this.currentRightAnswerButton){ // Antwort richtig!
			button.setTextColor(getResources().getColor(R.color.color_button_green));

			try {
				// If the counter does not exist yet, getInt throws and the catch starts it at 1.
				int anzahl = this.currentQuiz.getInt("Zaehler_Richtige_Antworten");
				anzahl++;
				this.currentQuiz.put("Zaehler_Richtige_Antworten", anzahl);
			} catch (JSONException e) {
				try {
					this.currentQuiz.put("Zaehler_Richtige_Antworten", 1);
				} catch (JSONException e1) {}
			}
			// The count is saved at once, while Status_Frage only advances when the next-question
			// button is pressed.
			saveQuizDatabase();

			// nach 700 ms weiter
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showMainButtonAfterAnswer();
				}
			}, 700);

			
		} else { // Antwort falsch!
			button.setTextColor(getResources().getColor(R.color.color_button_red));
		
			// nach 700 ms richtige Antwort anzeigen
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A screen left or turned in the meantime is detached and has no resources.
					if (isAdded()) {
						showRightAnswerButton();
					}
				}
			}, 700);
		}
		
		// Nächste Frage oder Auswertung
		try {
			// The label is set now while the button is still hidden. With 5 questions, index 3
			// gets the next-question label because 5 > 4, and index 4 gets the summary label.
			JSONArray fragenUndAntworten = this.currentQuiz.getJSONArray("Fragen_und_Antworten");
			int frageIndex = this.currentQuiz.getInt("Status_Frage");
			
			if(fragenUndAntworten.length() > (frageIndex+1)){ // Naechster Button - zur naechsten Frage
				this.mainButton.setText(getString(R.string.Quiz_Next_Question_Button));
			} else { // Auswertung
				this.mainButton.setText(getString(R.string.Quiz_Show_Summary_Button));
			}
			
		} catch (JSONException e) {}
	}

	// markiert den Button mit der richtigen Antwort, nach weiteren 700ms geht es weiter
	private void showRightAnswerButton(){
		
		// Marks the correct answer green on the wrong-answer path, then waits again before the
		// main button is shown.
		this.currentRightAnswerButton.setTextColor(getResources().getColor(R.color.color_button_green));
		
		// nach 700 ms weiter
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showMainButtonAfterAnswer();
			}
		}, 700);
	}
	
	// nach dem Beantworten einer Frage - Button zur naechsten Seite anzeigen
	private void showMainButtonAfterAnswer(){
		// Shows the button whose label answerButtonClicked has already set.
		mainButton.setVisibility(View.VISIBLE);
	}
	
	// Ueberprüft inhalt vom Dialog mit Passwort
	private void passwordDialogOkClicked(String password){
				
		try {
			JSONObject gutschein = this.currentQuiz.getJSONObject("Gutschein");
			String gutscheinPasswort = "";
			try {
				gutscheinPasswort = gutschein.getString("Passwort");
			} catch (JSONException e) {}

			// The comparison ignores case; a Gutschein without Passwort leaves the expected value
			// as the empty string.
			if( password.equalsIgnoreCase(gutscheinPasswort)){ // Passwort richtig!
				
				FlurryAgent.logEvent("Quiz_Coupon_Redeemed");
				
				String couponTitle = "";
				try {
					couponTitle = gutschein.getString("Gutschein_Titel");
				} catch (JSONException e) {}
				// Replaces only the page content and hides the main button, so the coupon cannot
				// be submitted again in this view.
				String htmlString = getHtmlString(couponTitle, getString(R.string.Quiz_Coupon_Redeemed));            
				this.bigWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
				this.mainButton.setVisibility(View.INVISIBLE);
				
				// Quiz-Status auf abgeschlossen setzen
				this.currentQuiz.put("Status", "Status_Abgeschlossen");
				saveQuizDatabase();

			} else { // Passwort falsch!
				// A wrong password only shows this notice. The state and the coupon button stay as
				// they were, so the user can try again.
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_cancel, null);
				TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
				tvTitle.setText(getString(R.string.Quiz_Alert_WrongPassword_Title));
				TextView tvMessage = (TextView) dialogView.findViewById(R.id.message);
				tvMessage.setText(R.string.Quiz_Alert_WrongPassword_Text);
				Button btCancel = (Button) dialogView.findViewById(R.id.button);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(dialogView);
				final AlertDialog dialog = builder.create();
				btCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setInverseBackgroundForced(true);
				dialog.show();
			}
		} catch (Exception e) {}
	}
	
	// Titel und Text in eine HTML-Seite einbetten
	private String getHtmlString(String title, String text){
		
		// Title and text are inserted as they are, so quiz data can carry HTML markup. The
		// stylesheet resolves from the assets folder, matching the base URL the callers pass to
		// loadDataWithBaseURL.
		String result = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//DE\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><link rel=\"stylesheet\" href=\"file:///android_asset/styles.css\" type=\"text/css\" /><title></title></head><body><h2>" + title + "</h2><p>" + text + "</p></body></html>";

		return result;
	}
	
}
