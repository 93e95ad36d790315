/*
 * Registers a new account: a tap on the create button copies the form into the c* fields, checks
 * them locally, and, if they pass, posts them as a UTF-8 form on a worker thread. The reply text
 * is stored in m_cMessage and handed back to the UI thread, where onRequestFinished decides
 * between success and error. On success the username and password are copied into MainActivity and
 * saved, and the dialog's OK closes the screen. The c* fields and m_cMessage are written on one
 * thread and read on the other, and m_bRequestIsRunning blocks overlapping requests.
 */
package de.lanraro.qpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NewAccountActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account);
		
		Button button_create = (Button)findViewById(R.id.buttonCreateAccount);
		button_create.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v)
			{
				// A tap while a request runs is ignored, so the fields it reads stay as sent.
				if (m_bRequestIsRunning)
					return;
				getUserInput();
				// checkUserInput returns an empty string only when every rule passes; otherwise it
				// returns one line per failed rule, all shown together in one dialog.
				String cMessage = checkUserInput();
				if (cMessage.length() > 0)
				{
					showMessage("Eingabe unvollständig",cMessage);
				}
				else
				{
					startRequestNewAccount();
				}
			}
		});
	}
	
	/**
	 * Only touched on the UI thread: set in startRequestNewAccount from the click handler and
	 * cleared in onRequestFinished, which is posted back to the UI thread.
	 */
	boolean m_bRequestIsRunning = false;
	/**
	 * Written by the worker thread before it posts onRequestFinished, so the UI thread reads the
	 * finished reply.
	 */
	String m_cMessage = "";
	private void onRequestFinished()
	{
		m_bRequestIsRunning = false;
		// Success is a prefix match on the server reply, which must embed the entered username;
		// for user "anna" the reply must begin "Neuer Eintrag für anna mit ...". The fixed error
		// texts from requestNewAccount and an empty reply never match and go to the else branch.
		if (m_cMessage.startsWith("Neuer Eintrag für " + cUser + " mit den angegebenen Daten erstellt."))
		{
			// bFinish is true, so the OK button of this dialog finishes the activity.
			showMessage("Account angelegt","Bitte beachten sie die Email die der Server an die angegebene Adresse geschickt hat.\nBenutzername und Passwort wurden automatisch in der App zum Upload der Bilder gespeichert",true);
			// The credentials are taken from the fields read at submit time, not re-read from the
			// widgets.
			MainActivity.Username = cUser;
			MainActivity.Password = cPassword;
			MainActivity.savePref();
		}
		else
		{
			// Server line breaks arrive as "<br>" and become newlines; replace then works left to
			// right without overlap, so "\n\n" becomes "\n" but "\n\n\n" becomes "\n\n".
			m_cMessage = m_cMessage.replace("<br>","\n");
			m_cMessage = m_cMessage.replace("\n\n","\n");
			showMessage("Eingabe fehlerhaft",m_cMessage);
		}
	}
	
	private void startRequestNewAccount()   
	{
        // Set before the thread starts so a second tap in the meantime returns early in onClick.
        m_bRequestIsRunning = true;
        
        new Thread(new Runnable()
        {        	
			public void run()   
               {   
	        	   // The network call runs off the UI thread; the result is posted back through
	        	   // MainActivity.main's runOnUiThread.
	        	   m_cMessage = requestNewAccount(); 
	        	   MainActivity.main.runOnUiThread(new Runnable() {
	        		   public void run() {
	        			   onRequestFinished(); 
	        		   }     
	        	   });         	   
               }
       }).start();
 	}
	
    private String requestNewAccount()   
    {   
    	String cMessage = "";
        int nCheck = 2;
        HttpClient httpclient = new DefaultHttpClient();   
        HttpPost httppost = new HttpPost("https://accounts.example/NewAccount.php");
        // 12 is only the initial capacity; eleven pairs are added.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);   
	   nameValuePairs.add(new BasicNameValuePair("Check", Integer.toString(nCheck)));
	   nameValuePairs.add(new BasicNameValuePair("Username", cUser));
	   nameValuePairs.add(new BasicNameValuePair("Passwd", cPassword));
	   nameValuePairs.add(new BasicNameValuePair("Passwd2", cPasswordRepeat));
	   nameValuePairs.add(new BasicNameValuePair("Email", cEmail));
	   nameValuePairs.add(new BasicNameValuePair("Vorname", cFirstName));
	   nameValuePairs.add(new BasicNameValuePair("Nachname", cSecondName));
	   nameValuePairs.add(new BasicNameValuePair("Strasse", cStreet));
	   nameValuePairs.add(new BasicNameValuePair("Hausnr", cNumber));
	   nameValuePairs.add(new BasicNameValuePair("PLZ", cZip));
	   nameValuePairs.add(new BasicNameValuePair("Ort", cCity));
	   try
	   {   
		   // UTF-8 keeps umlauts and other non-ASCII characters in names and addresses intact in
		   // the form body.
		   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));   
		   HttpResponse response = httpclient.execute(httppost);   
		   HttpEntity resultEntity = response.getEntity();   
		   // With no entity the message stays empty, which the UI thread then shows as an error
		   // dialog with no text.
		   if (resultEntity != null)   
		   {   
			   cMessage = EntityUtils.toString(resultEntity);
		   }   
	   }   
	   catch(UnsupportedEncodingException e)
	   {      
		   // UnsupportedEncodingException is an IOException, so it has to be caught before the
		   // IOException clause to get its own message.
		   cMessage = "UnsupportedEncodingException";
		   e.printStackTrace();
	   }   
	   catch(IOException e)
	   {   
		   cMessage = "Netzwerk-Problem";
		   e.printStackTrace();   
	   }
	   catch(Exception e)
	   {   
		   // Any other failure also yields a fixed text, so the UI thread always gets a string and
		   // the running flag is always cleared.
		   cMessage = "Allgemeines Verbindungs Problem";
		   e.printStackTrace();   
	   }  
	   return cMessage;
    }   

	/**
	 * Called from the dialog's OK button; without bFinish the form stays open for corrections.
	 */
	private void onAlertButtonClicked(boolean bFinish)
	{
		if (bFinish)
			finish();		
	}
	
	private void showMessage(String cTitle, String cMessage)
	{
		showMessage(cTitle,cMessage,false);
	}
	/**
	 * The dialog does not block: code after show() keeps running. With bFinish the activity closes
	 * after OK. A screen the user has already left shows no dialog.
	 */
	private void showMessage(String cTitle, String cMessage, final boolean bFinish)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(cTitle);  
		builder.setMessage(cMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	   
						onAlertButtonClicked(bFinish);
			}
		});
		if (!isFinishing())
			builder.show();
	}
	
    /**
     * Filled by getUserInput on the UI thread, then read by checkUserInput and, on the worker
     * thread, by requestNewAccount.
     */
    String cFirstName;
    String cSecondName;
    String cStreet;
    String cNumber;
    String cZip;
    String cCity;
    String cEmail;
    String cUser;
    String cPassword;
    String cPasswordRepeat;
	private void getUserInput()
	{
		// Hole Werte aus den Eingabe-Feldern
    	EditText textWidget = (EditText)findViewById(R.id.editFirstName);
    	cFirstName = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editSecondName);
    	cSecondName = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editStreet);
    	cStreet = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editNr);
    	cNumber = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editZip);
    	cZip = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editCity);
    	cCity = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editEmail);
    	cEmail = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editUser);
    	cUser = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editPassword);
    	cPassword = textWidget.getText().toString();
    	textWidget = (EditText)findViewById(R.id.editPasswordRepeat);
    	cPasswordRepeat = textWidget.getText().toString();
	}
	
	/**
	 * Every rule is checked, so all problems are reported at once; each message ends in "\n".
	 */
	private String checkUserInput()
	{
		String cMessage = "";
		
		if (cFirstName.length() < 1)
			cMessage = cMessage.concat("Bitte geben sie einen Vornamen ein.\n");
		if (cSecondName.length() < 1)
			cMessage = cMessage.concat("Bitte geben sie einen Nachnamen ein.\n");
		if (cStreet.length() < 1)
			cMessage = cMessage.concat("Bitte geben sie die Strasse ein.\n");
		// Only the length is checked, at least four characters, not whether they are digits.
		if (cZip.length() < 4)
			cMessage = cMessage.concat("Bitte geben sie eine Postleitzahl ein.\n");
		if (cCity.length() < 1)
			cMessage = cMessage.concat("Bitte geben sie den Ort ein.\n");
		if (cEmail.endsWith("@"))
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		else if (cEmail.endsWith("."))
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		else if (cEmail.startsWith("@"))
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		else if (cEmail.startsWith("."))
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		else if (cEmail.contains("@") == false)
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		else if (cEmail.contains(".") == false)
			cMessage = cMessage.concat("Bitte geben sie eine gültige Email-Adresse ein.\n");
		if (cUser.length() < 1)
			cMessage = cMessage.concat("Bitte geben sie den gewünschten Usernamen ein.\n");
		// Length is counted in Java chars, so eight characters are needed.
		if (cPassword.length() < 8)
			cMessage = cMessage.concat("Bitte geben sie ein Passwort mit mindestens 8 Zeichen ein.\n");
		// compareTo is 0 only for exactly equal strings, so the check is case-sensitive.
		if (cPassword.compareTo(cPasswordRepeat) != 0)
			cMessage = cMessage.concat("Das Passwort und die Wiederholung stimmen nicht überein.\n");
		
		return cMessage;
	}

}
