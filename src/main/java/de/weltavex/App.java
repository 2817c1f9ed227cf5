package de.weltavex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import de.weltavex.data.DataStream;
import de.weltavex.states.State;
import de.weltavex.states.Statefacebook;
import de.weltavex.states.Stateinfo;
import de.weltavex.states.Stateistanbul;
import de.weltavex.states.Stateradio;
import de.weltavex.utils.Player;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The App-Object holding all states (views) and handling user input.
 *
 */
public class App extends ActivityGroup implements Player.Listener {

	/**
	 * Messages posted here are handled by App.instance.onMessage, not by this field's owner
	 * directly. Any Throwable thrown there is swallowed.
	 */
	public Handler handler;
	/**
	 * Assigned only in onResume. The handler and the static helpers in Application dereference it,
	 * so they need a resumed App.
	 */
	public static App instance;
	/**
	 * Static, so it outlives a recreated activity. onCreate resets it to null, and onKeyDown and
	 * onPrepareOptionsMenu treat null as no screen shown yet.
	 */
	public static State currentState;
	private static final String LOG_TAG = App.class.getName();
	/**
	 * Position in dataStreamsList. The genre menu item ids are this index plus 1000.
	 */
	public int selectedStreamIndex=0;
	public String selectedStreamName="";
	List<DataStream> dataStreamsList;
	HashMap<String, DataStream> dataStreamsHash;
	public Player player;
	PhoneStateListener phoneStateListener;
	/**
	 * Set when the phone rings. The next idle call state restarts playback and clears it.
	 */
	private boolean paused; 
	private boolean destroyed; 
	
	/**
	 * Application startup. Loading the main splash screen here, and sending START_APP to the main message handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app);

        // These are cleared before the new screens are attached, because the static currentState
        // would otherwise point at a screen of the previous instance.
        currentState=null;
        selectedStreamIndex=0;
		selectedStreamName="";
		
		// Package info is fetched once per process and cached. Its version fields feed the user
		// agent below.
		if (Application.appInfo==null) {
			try {
				Application.appInfo=getApplicationContext().getPackageManager().getPackageInfo(C.PACKAGE_NAME, PackageManager.GET_META_DATA);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		WindowManager wm=(WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display d=wm.getDefaultDisplay();

		// The placeholders are replaced one by one. For example, version 1.2, code 5, SDK 8 and a
		// 480x800 display give "RadioStationFM v:1.2/5 os:8 screen:480x800".
		Application.userAgent=C.USER_AGENT_FORMAT;
		Application.userAgent=Application.userAgent.replace("$VN",Application.appInfo.versionName);
		Application.userAgent=Application.userAgent.replace("$VC",""+Application.appInfo.versionCode);
		Application.userAgent=Application.userAgent.replace("$OS",""+Build.VERSION.SDK_INT);
		Application.userAgent=Application.userAgent.replace("$W",""+d.getWidth());
		Application.userAgent=Application.userAgent.replace("$H",""+d.getHeight());
		debug("User-Agent: '"+Application.userAgent+"'");

		// The handler is created on the UI thread, so every command runs there, including the
		// network loading.
		handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {	
					App.instance.onMessage(msg);
				}
				catch (Throwable t) {
				}
			}
		};
		

        // This runs from the looper after onCreate has returned. onMessage is reached through
        // App.instance, which is only assigned in onResume.
        Application.sendMessage(handler,C.command.start_app,null,0,0,10);		
	}
	
	@Override
    protected void onStart()
    {
       super.onStart();
       debug("-----> OnStart()");
       
       try {

           // The listener is created once and reused, so onStop unregisters the same object that
           // onStart registered.
           if (phoneStateListener==null) {
        	   phoneStateListener = new PhoneStateListener() {
                   @Override
                   public void onCallStateChanged(int state, String incomingNumber) {
                       // Ringing stops playback and sets paused. Off-hook stops playback without
                       // touching paused, so only a call that rang leads to an automatic restart.
                       if (state == TelephonyManager.CALL_STATE_RINGING) {
                    	   if (App.this.player!=null)
                    		   App.this.stop();
                    	   paused=true;
                       } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    	   if (App.this.player!=null)
                    		   if (paused)
                    			   App.this.play();
                    	   paused=false;
                       } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    	   if (App.this.player!=null)
                    		   App.this.stop();
                       }
                       super.onCallStateChanged(state, incomingNumber);
                   }
               };
           }
           		
           // It is registered here and removed in onStop, so call state affects playback only
           // between onStart and onStop.
           TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
           if(mgr != null) {
               mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
           }


           // Start Flurry Analysis
		   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       }
       catch (Throwable t) {}
    }
	
	@Override
    protected void onStop()
    {
       super.onStop();
       debug("-----> OnStop()");
       try {
    	   // Stop Flurry Analysis
    	   FlurryAgent.onEndSession(this);
    	   
           TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
           if(mgr != null) {
               mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
           }
       }
       catch (Throwable t) {}
    }

	@Override
    protected void onResume() {
        super.onResume();
        debug("-----> OnResume()");
        instance=this;
    }

	@Override
    protected void onPause() {
        super.onPause();
        debug("-----> OnPause()");
    }
    
	@Override protected void onDestroy() {
		super.onDestroy();
		// The title reloads and the stream would otherwise outlive this instance.
		handler.removeCallbacksAndMessages(null);
		if (player!=null)
			stop();

		if (destroyed) {
			destroyed=false;
		}
	}
	
	/**
	 * Downloading the setup.xml file from the server and creates an internal list of all available streams.
	 * Shows an error dialog if no list could be created.
	 */
	private void downloadConfiguration() {
		// Skipped when a list already exists, so later play() calls reuse the downloaded
		// configuration.
		if (dataStreamsList==null) {
			loadStreamsFromUrl(C.url.init);
			// A download that yields no stream leaves no list, so a later play() tries again.
			if (dataStreamsList.isEmpty()) {
				dataStreamsList=null;
				Application.showErrorDialog(this, R.string.DialogErrorText_Connection);
			}
		}
	}

	/**
	 * Requires player to be set. It is created by the start_app command.
	 */
	public void stop() {
		player.stop();
	}
	
	/**
	 * This stops any running stream, shows the loading indicator, ensures the stream list, then
	 * starts the selected stream. Without a list, the radio screen returns to the stopped look.
	 */
	public void play() {
		if (player!=null) {
			if (player.isPlaying()) {
				stop();
			}
		}
		
		playerInitializing();
		
		downloadConfiguration();

		if (dataStreamsList!=null) {
			// selectedStreamIndex must be below the list size. It comes only from menu ids built
			// from this list, or is 0.
			String url=dataStreamsList.get(selectedStreamIndex).url;

			debug ("--> PLAY url '"+url+"'");
			player.play(url);
		} else {
			playerStopped();
		}
	}

	/**
	 * Main message handler. It will dispatch the commands.
	 * Commands:
	 *    START_APP     : Download setup.xml and load main screen.
	 *    RELOAD_TITLES : Download song titles.
	 *    REMOVE_SPLASH : Removes the splash screen and starts playing.
	 * @param msg received message
	 */
	protected void onMessage(Message msg) {
		try {
			switch (msg.what) {

			case C.command.start_app:
				// Stream (XML-Setup) laden
				downloadConfiguration();

				// Stream 0 supplies the first label, matching selectedStreamIndex 0. Without a list
				// the radio screen still opens, and its play button tries the download again.
				if (dataStreamsList!=null)
					selectedStreamName=dataStreamsList.get(0).genreShort;
				// Der Player
				player=new Player(this);

				// Radio settings screen
		        startActivity("Stateradio", Stateradio.class);			
				// The radio screen must be registered before switching. playerStarted,
				// playerStopped and refreshSongTitle look it up by this id.
				switchToState("Stateradio");

		        // SplashScreen nach 2.5 Sekunden entfernen & starten
				Application.sendMessage(handler, C.command.remove_splash, null, 0, 0, 2500);
			break;			
			// loadTitlesFromUrl posts this command again, so the reload repeats every
			// MILLIS_REFRESH_TITLES.
			case C.command.reload_titles:
				loadTitlesFromUrl(C.url.song_titles);
				break;
			case C.command.remove_splash:
				// hide splash
				View splash=getLocalActivityManager().getActivity("Stateradio").findViewById(R.id.SplashScreen);
				splash.setVisibility(View.GONE);
				
				play();
				break;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads the whole response into memory one byte at a time and decodes it with the platform
	 * default charset. Returns null on IOException.
	 */
	public String downloadStreamsFromUrl(String urlStr) {
		try {
			URL url = new URL(urlStr);
			long startTime = System.currentTimeMillis();
			debug("download beginning");
			debug("download url:" + url);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* Convert the Bytes read to a String. */
			return new String(baf.toByteArray());

		} catch (IOException e) {
			debug("Error: " + e);
		}
		return null;
	}

	/**
	 * Loads the internal streams list and all meta data (genre, cover image, url) 
	 * @param urlStr
	 */
	public void loadStreamsFromUrl(String urlStr) {
		// Short labels are taken by position: the nth stream element gets entry n. The first
		// stream gets an empty label, the third gets "pop & dance", and streams past the eighth
		// use their full genre text.
		String[] genresShort={"","turk rock","pop & dance","slow beats","deejay mixes","arabic","hip hop","chillout"};
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);

		// The list is replaced before parsing. After a failed download it is empty, which
		// downloadConfiguration reports, and streams parsed before an exception are kept.
		dataStreamsList = new ArrayList<DataStream>();
		DataStream dataStream = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document dom = db.parse(urlStr);
			Element docEle = dom.getDocumentElement();

			debug("URL = '" + urlStr + "' ");

			NodeList nl = docEle.getElementsByTagName("stream");
			int genreIndex=0;
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {

					Node childNode = nl.item(i);

					if (childNode.getNodeName().equalsIgnoreCase("stream")) {

						dataStream = new DataStream();
						
						NodeList innerNodes=childNode.getChildNodes();
						for (int j=0;j<innerNodes.getLength();j++) {
							
							Node innerNode=innerNodes.item(j);
							String nodeName=innerNode.getNodeName();
							
							if (nodeName.equalsIgnoreCase("genre")) {
								// Each field element needs a text child. An empty element throws
								// and ends the parse, keeping the streams already added.
								dataStream.genre=innerNode.getFirstChild().getNodeValue();
								if (genreIndex<genresShort.length) {
									dataStream.genreShort=genresShort[genreIndex];
								} else {
									dataStream.genreShort=dataStream.genre;
								}
							} else if (nodeName.equalsIgnoreCase("image")) {
								dataStream.image=innerNode.getFirstChild().getNodeValue();
							} else if (nodeName.equalsIgnoreCase("url")) {
								dataStream.url=innerNode.getFirstChild().getNodeValue();
							} else if (nodeName.equalsIgnoreCase("type")) {
								dataStream.type=innerNode.getFirstChild().getNodeValue();
							}
						}
						
						// A stream is added even when some of its fields are absent. Those fields
						// keep the values DataStream starts with.
						dataStreamsList.add(dataStream);
						genreIndex++;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Titles are loaded right after the streams, which also starts a title refresh chain.
		loadTitlesFromUrl(C.url.song_titles);
	}

	/**
	 * Loads and updates the song title for each stream.
	 * @param urlStr
	 */
	public void loadTitlesFromUrl(String urlStr) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document dom = db.parse(urlStr);
			Element docEle = dom.getDocumentElement();
			// getElementsByTagName is case-sensitive, so this matches "Stream" exactly, unlike the
			// lowercase "stream" of the setup document.
			NodeList nl = docEle.getElementsByTagName("Stream");
			if (nl != null && nl.getLength() > 0) {
				// Titles map to streams by position. Only elements carrying CurrentPlayingSong
				// advance the index, so the nth such element updates the nth stream. Extra
				// elements throw, and the exception is caught below.
				int streamIndex=0;
				for (int i = 0; i < nl.getLength(); i++) {

					Node childNode = nl.item(i);
					if (childNode.getNodeName().equalsIgnoreCase("stream")) {

						NamedNodeMap attribs=childNode.getAttributes();
						for (int j=0;j<attribs.getLength();j++) {
							Node attribNode=attribs.item(j);
							if (attribNode.getNodeName().equalsIgnoreCase("CurrentPlayingSong")) {
								dataStreamsList.get(streamIndex).currentSong=attribs.getNamedItem("CurrentPlayingSong").getNodeValue();
								streamIndex++;
							}
						}
						
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The refresh and the rescheduling also run after a failed parse, so the periodic reload
		// keeps going. A reload already pending is replaced, so a repeated download adds no
		// second one.
		refreshSongTitle();
		
		handler.removeMessages(C.command.reload_titles);
		Application.sendMessage(handler, C.command.reload_titles, null, 0, 0, C.MILLIS_REFRESH_TITLES);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The current state handles keys first. Only an unhandled Back key opens the exit dialog.
    	// With no state, false lets the system handle the key.
    	boolean result=true;
    	if (currentState==null) {
    		result=false;
    	} else {
        	boolean done=currentState.onKeyDown(keyCode, event);
        	if (!done) {
	    		debug("---> onKeyDown");
	    		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    			debug("---> onKeyDown: currentState="+currentState+" substates="+currentState.substates.size());
	    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    			alertDialog.setTitle(getString(R.string.ExitDialogTitle));
	    			alertDialog.setMessage(getString(R.string.ExitDialogText));
	    			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.AlertButtonYes),
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,int which) {
	    							// Java virtual machine beenden
	    							// Yes ends the whole process, not just this activity.
	    							System.exit(0);
	    						}
	    					}
	    					);
	    			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.AlertButtonNo),
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,int which) {
	    							// keine Auswahl
	    						}
	    					}
	    					);
	    			alertDialog.show();
	    		} else {
	    			result = super.onKeyDown(keyCode, event);
	    		}
        	} 
    	}
    	return result;
    }

    /**
     * Starts a child activity under id only if none is registered yet, so repeated calls keep the
     * existing instance.
     */
    private void startActivity(String id, Class c)
    {
    	if (getLocalActivityManager().getActivity(id)==null)
    		getLocalActivityManager().startActivity(id,
		            new Intent(this, c));
    }
    
	/**
	 * Based on a string-id a substate (from the constant of the app) will be activated.
	 * If the state does not exist, it will be started and saved in the local activity manager for later usage.
	 *
	 * @param id constant of the substate
	 */
	public void switchToState(String id) {
		debug("---> Switching to state '"+id+"'");
		Activity act = getLocalActivityManager().getActivity(id);
		// for the first time start each activity
		if (act==null) {
            try {
            	// The id must be the simple class name of a State in de.weltavex.states. For
            	// example, "Stateradio" becomes de.weltavex.states.Stateradio.
            	String activityName="de.weltavex.states."+id;
            	debug("---> Starting activity '"+activityName+"'");
				startActivity(id,Class.forName(activityName));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
            act = getLocalActivityManager().getActivity(id);
		}       

		if (act!=null) {
			currentState = (State) act;  
			currentState.stateSelected();
			// The child's window decor becomes this activity's content, replacing the previous
			// screen.
			setContentView(currentState.getCurrentActivity().getWindow().getDecorView());
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        
		return true;
    }
    
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (currentState!=null) {

        	MenuItem genreItem=menu.findItem(R.id.menu_genre);
        	if (dataStreamsList!=null) {
            	SubMenu subMenu=genreItem.getSubMenu();
            	subMenu.clear();
            	
            	for (int i = 0; i < dataStreamsList.size(); i++) {
            		// Items get id 1000+i in group 99, so the third stream has id 1002.
            		// onOptionsItemSelected maps ids 1000 to 1099 back, so only the first 100
            		// streams can be chosen.
            		MenuItem mi=subMenu.add(99,i+1000,i,dataStreamsList.get(i).genre);
            		mi.setChecked(selectedStreamIndex==i);
				}
            	subMenu.setGroupEnabled(99, true);
            	// This is an exclusive checkable group, so only the selected stream shows a check.
            	subMenu.setGroupCheckable(99, true, true);
            	
        		genreItem.setEnabled(true);
        	} else {
        		genreItem.setEnabled(false);
        	}
        	
        	
        	// The entry for the screen already shown is disabled.
        	menu.findItem(R.id.menu_radio).setEnabled(currentState.getClass()!=Stateradio.class);
        	menu.findItem(R.id.menu_istanbul).setEnabled(currentState.getClass()!=Stateistanbul.class);
        	menu.findItem(R.id.menu_facebook).setEnabled(currentState.getClass()!=Statefacebook.class);
        	menu.findItem(R.id.menu_info).setEnabled(currentState.getClass()!=Stateinfo.class);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId()>=1000 && item.getItemId()<1100) {
    		// For example, item id 1004 selects stream index 4.
    		selectedStreamIndex=item.getItemId()-1000;
			selectedStreamName=dataStreamsList.get(selectedStreamIndex).genreShort;
			switchToState("Stateradio");
			play();
    	} else {
    		// The other items open the screen named "State" plus the condensed title, which must
    		// match a class name in de.weltavex.states. The genre item only opens its submenu.
    		if (item.getItemId()!=R.id.menu_genre)
    			switchToState("State"+item.getTitleCondensed());
    	} 
    	return true;
    }

    
	/**
	 * Intentionally empty, so all debug text is discarded.
	 */
	public void debug(String text) {
	}
	
	/**
	 * The song title is shown only while playing. The genre label is always shown.
	 */
	public void refreshSongTitle() {
		Stateradio radio=(Stateradio)getLocalActivityManager().getActivity("Stateradio");
		if (radio!=null) {
			if (player!=null) {
				if (player.isPlaying()) {
					radio.setSongTitle(dataStreamsList.get(selectedStreamIndex).currentSong, selectedStreamName);
				} else {
					radio.setSongTitle("", selectedStreamName);
				}
			} else {
					radio.setSongTitle("", selectedStreamName);
			}
		}
	}
	
	/**
	 * This and the Player.Listener callbacks below do nothing until the radio screen has been
	 * started.
	 */
	public void playerInitializing() {
		Stateradio radio=(Stateradio)getLocalActivityManager().getActivity("Stateradio");
		if (radio!=null) {
			radio.showLoading();
		}
	}
	
	@Override
	public void playerStarted() {
		Stateradio radio=(Stateradio)getLocalActivityManager().getActivity("Stateradio");
		if (radio!=null) {
			radio.hideLoading();
			radio.setButtonPlay(true);
			radio.setSongTitle(dataStreamsList.get(selectedStreamIndex).currentSong, selectedStreamName);
		}
	}
	
	@Override
	public void playerStopped() {
		Stateradio radio=(Stateradio)getLocalActivityManager().getActivity("Stateradio");
		if (radio!=null) {
			radio.hideLoading();
			radio.setButtonPlay(false);
			radio.setSongTitle("", selectedStreamName);
		}
	}	
	
	@Override
	public void playerError(int error) {
		// A generic player error shows the streaming error, and the start and server errors show
		// the player init error. Other codes show no dialog but still stop.
		switch (error) {
		case Player.ERROR_PLAYER_GENERIC: 
			Application.showErrorDialog(this, R.string.DialogErrorText_Streaming);
			break;
		case Player.ERROR_STARTING_PLAYER: 
			Application.showErrorDialog(this, R.string.DialogErrorText_InitPlayer);
			break;
		case Player.ERROR_INITIALIZING_SERVER: 
			Application.showErrorDialog(this, R.string.DialogErrorText_InitPlayer);
			break;
		}
		// stop() needs a non-null player.
		stop();
		playerStopped();
	}
}
