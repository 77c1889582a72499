/*
 * Drives the main tab-playing screen, keeping the tab grid, the fretboard view and the controls in
 * step with the shared Player and TabManager singletons. onCreate finds the views, restores the
 * view mode, attaches the touch, gesture, click and player listeners, then loads the current tab
 * in a background task behind a loading dialog. Static helpers take the activity as an argument,
 * so listener classes can refresh labels, the grid and the fretboard. buildNotes turns the current
 * beat and up to two following unplayed beats into per-string rows for the fretboard. Visual mode
 * routes touches to swipe gestures, while tactile mode lets taps on the fretboard release a paused
 * player.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import fr.belrebex.util.ArrayUtils;
import fr.belrebex.util.UiUtils;

public class JimiTabsActivity extends Activity implements 
        SharedPreferences.OnSharedPreferenceChangeListener, TouchListener {

    /**
     * True only after a sample tab is picked (request code 1). While true, checkBarAllowed lets
     * playback pass its bar limit even outside the main package.
     */
    boolean demoStarted;

    GuitarView guitarView;

    GridView tabGrid;

    View controlsPanel;

    ToggleButton startMarker;

    ToggleButton endMarker;

    ToggleButton loopToggle;

    ToggleButton tapToggle;

    private ToggleButton stringToggle;

    Button positionButton;

    /**
     * Copy of the keep-screen preference, read when the activity is built and refreshed in
     * onSharedPreferenceChanged.
     */
    boolean preferenceFlag = AppInitializer
            .getBoolean( StringIds.pref_keep_screen );

    /**
     * Set by the first back press and cleared on resume and whenever the options menu is prepared,
     * so only two presses in a row leave the screen.
     */
    private boolean exitPending;

    private Handler uiHandler = new Handler();

    Player player = Player.getInstance();

    private GestureDetector gestureDetector;

    /**
     * Fretboard targets that isTouchBlocked still expects to be pressed. While it is not empty,
     * taps on any other target are blocked.
     */
    Set<TouchTarget> pressedPoints = new HashSet<TouchTarget>();

    /**
     * Null until getViewMode first reads the stored preference. After that it is only changed
     * through setViewMode.
     */
    private ViewMode viewMode = null;

    /**
     * Posted by setViewMode in tactile mode, and removed again in onDestroy so it cannot run
     * against a destroyed activity.
     */
    private Runnable idleTask = new IdleStopper( this );

    // Activity

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The views must be looked up before setViewMode runs further down, because setViewMode
        // configures guitarView.
        super.onCreate( savedInstanceState );
        ActivityHelper.init( this );
        ActivityHelper.applyTheme( this, Themes.main );

        // Outside the main package, the limited-version notice (dialog 6) is shown on every start.
        if( !GuitarApplication.isMainPackage() ) {
            showDialog( 6 );
        }

        // Guitar View
        guitarView = (GuitarView) findViewById( R.id.guitarView );
        // The fretboard starts in display-only mode. setViewMode below switches it to tap input
        // when tactile mode is stored.
        guitarView.setTouchEnabled( false );
        guitarView.setInputMode( InputMode.DISPLAY );
        guitarView.setCursorColor( 0xFF00FF00 );
        guitarView.setAutoScroll( false );
        guitarView.reset();
        guitarView.setRunning( true );
        // The string-count preference is stored as text. Integer.valueOf throws
        // NumberFormatException if it is not a whole number.
        guitarView.setStringCount( Integer.valueOf( AppInitializer
                .getString( StringIds.pref_string_count ) ).intValue() );

        // Bottom Menu
        controlsPanel = (View) findViewById( R.id.controlsPanel );
        controlsPanel.setVisibility( View.GONE );

        tabGrid = (GridView) findViewById( R.id.tabsGrid );
        stringToggle = (ToggleButton) findViewById( R.id.stringToggle );
        startMarker = (ToggleButton) findViewById( R.id.startToggle );
        endMarker = (ToggleButton) findViewById( R.id.endToggle );
        loopToggle = (ToggleButton) findViewById( R.id.loopToggle );
        tapToggle = (ToggleButton) findViewById( R.id.tapToggle );
        // Player is a singleton that can outlive this activity, so the toggles take its current
        // loop and tap state rather than defaults.
        loopToggle.setChecked( player.loopEnabled );
        tapToggle.setChecked( player.tapEnabled );
        positionButton = (Button) findViewById( R.id.positionButton );

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Set View Mode
        setViewMode( getViewMode() );

        // Slide listener on fingerboard
        gestureDetector = new GestureDetector( new SwipeListener( this ) );
        // The gesture detector is only consulted in onTouchEvent while in visual mode. The
        // fretboard touch listener feeds isTouchBlocked.
        guitarView.setTouchListener( this );
        AppInitializer.register( this );

        // Tabs Grid
        tabGrid.setAdapter( new GridAdapter( new TabListSource( this ) ) );

        player.addListener( new PlayerListener( this ) );
        
        // Main Menu Button
        ButtonClickListener clickListner = new ButtonClickListener( this );
        ViewGroup bottomLayout = (ViewGroup) findViewById( R.id.bottomLayout );

        // Every direct child of the bottom and top bars gets the same click listener, so a button
        // added to either layout is handled there too.
        for( int i = 0; i < bottomLayout.getChildCount(); i++ ) {
            View child = bottomLayout.getChildAt( i );
            child.setOnClickListener( clickListner );
        }

        ViewGroup topLayout = (ViewGroup) findViewById( R.id.topLayout );

        for( int i = 0; i < topLayout.getChildCount(); i++ ) {
            View child = topLayout.getChildAt( i );
            child.setOnClickListener( clickListner );
        }

        loopToggle.setOnClickListener( new LoopToggleListener( this ) );
        tapToggle.setOnClickListener( new TapToggleListener( this ) );

        // Force first load
        Dialog dialog = UiUtils.createLoadingDialog( this );
        // The dialog is shown before the task starts and handed to it, so the task owns closing it
        // once the tab has loaded.
        dialog.show();
        AsyncTask<Void, ?, ?> task = new LoadTabTask( this, dialog );
        task.execute();

        // Comparing against the last version stored and then saving the current one shows the
        // changelog (dialog 2) once per installed version.
        if( !GuitarApplication.getVersionName().equals(
                AppInitializer.getString( StringIds.pref_last_version ) ) ) {
            showDialog( 2 );
            AppInitializer.setPrefValue( StringIds.pref_last_version, GuitarApplication
                    .getVersionName() );
        }

    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // In visual mode, swipes anywhere on the screen go to the gesture detector. In tactile
        // mode, the fretboard handles its own touches.
        return ( getViewMode() == ViewMode.VISUAL ) ? gestureDetector
                .onTouchEvent( event ) : super.onTouchEvent( event );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The audio engine is released on every pause, and playback is paused so it does not keep
        // running in the background.
        AudioEngine.getInstance().release();
        if( player.isPlaying() ) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The idle task is removed first, so a pending tactile timeout cannot fire after
        // destruction.
        uiHandler.removeCallbacks( idleTask );
        ActivityHelper.release( this );

        // The shared player is stopped and released only when the activity is really finishing
        // while it plays, not when the activity is recreated.
        if( isFinishing() && player.isPlaying() ) {
            player.stop();
            player.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        exitPending = false;
    }

    @Override
    public void onBackPressed() {
        if( !exitPending ) {
            Toast.makeText( JimiTabsActivity.this,
                    StringIds.ui_press_back_again, Toast.LENGTH_SHORT ).show();
            exitPending = true;
        } else {
            super.onBackPressed();
        }
    }

    // Options Menu

    @Override
    public boolean onCreateOptionsMenu( Menu source ) {
        ActivityHelper.inflateMenu( this, MenuIds.main, source );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Opening the menu breaks a pending double-back exit.
        exitPending = false;
        UiUtils.setMenuItemEnabled( menu, R.id.menuItemBuy, !GuitarApplication
                .isMainPackage() );

        String url = TabManager.getInstance().getCurrentPath();
        MenuItem item = menu.findItem( R.id.menuItemReset );
        // Reset is enabled only for an open tab that is neither a user tab nor a bundled demo
        // resource. With no tab open, the path is null and Reset stays disabled.
        item.setEnabled( url != null && !TabManager.getInstance().isUserTab( url )
                && !TabDemoListActivity.hasResourceName( this, url ) );

        if( getViewMode() == ViewMode.TACTILE ) {
            menu.findItem( R.id.menuItemTactileMode ).setChecked( true );
        } else {
            menu.findItem( R.id.menuItemVisualMode ).setChecked( true );
        }
        
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onSearchRequested() {
        player.pause();
        demoStarted = false;
        return super.onSearchRequested();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = true;
        // Playback is paused before any item is handled, including items passed on to the
        // superclass.
        player.pause();
        int itemId = item.getItemId();
        if( itemId == R.id.menuItemBuy ) {
            GuitarApplication.openStorePage( true );
        } else if( itemId == R.id.menuItemFind ) {
            onSearchRequested();
        } else if( itemId == R.id.menuItemSamples ) {
            Intent intent = new Intent( this, TabDemoListActivity.class );
            // Request code 1 marks a demo pick and 2 a file pick. onActivityResult sets
            // demoStarted from these codes.
            startActivityForResult( intent, 1 );
        } else if( itemId == R.id.menuItemOpenFile ) {
            Intent intent = new Intent( this, TabFileListActivity.class );
            // The file browser starts in the app storage folder when there is one, and otherwise
            // at the filesystem root.
            if( TabManager.hasStorage( this ) ) {
                intent
                        .setData( Uri.parse( "file://"
                                + TabManager.getStoragePath( this ) ) );
            } else {
                intent.setData( Uri.parse( "file:///" ) );
            }
            startActivityForResult( intent, 2 );
        } else if( itemId == R.id.menuItemReset ) {
            // Only the main package may reset a tab. Other builds get dialog 5 from
            // createRateDialog instead.
            if( GuitarApplication.isMainPackage() ) {
                Toast.makeText( this,
                        TabManager.getInstance().getCurrentPath(),
                        Toast.LENGTH_SHORT ).show();
                TabManager.getInstance().reset();
            } else {
                showDialog( 5 );
            }
            } else if( itemId == R.id.menuItemVisualMode ) {
            // The tapped item is checked at once, because onPrepareOptionsMenu only re-checks the
            // radio items the next time the menu opens.
            item.setChecked( true );
            setViewMode( ViewMode.VISUAL );
        } else if( itemId == R.id.menuItemTactileMode ) {
            item.setChecked( true );
            setViewMode( ViewMode.TACTILE );
        } else if( itemId == R.id.menuItemPreference ) {
            startActivity( new Intent( this, JimiTabsPreferenceActivity.class ) );
        } else if( itemId == R.id.menuItemWebsite ) {
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri
                        .parse( "http://tabs.example/app" ) );
            startActivity( intent );
        } else if( itemId == R.id.menuItemMore ) {
            GuitarApplication.openDeveloperPage();
        } else if( itemId == R.id.menuItemUpgrade ) {
            GuitarApplication.openStorePage( false );
        } else if( itemId == R.id.menuItemShare ) {
                Intent intent = new Intent( Intent.ACTION_SEND );
            intent.putExtra( Intent.EXTRA_TEXT, 
                        ( getResources().getString( StringIds.ui_share_text )
                        + "\n" + getResources().getString( StringIds.app_name ) + "\nhttp://tabs.example/app" ) );
            intent.setType( "text/plain" );
            startActivity( Intent.createChooser( intent, getResources().getString(StringIds.ui_share_title) ) );
        } else if( itemId == R.id.menuItemWhatsNew ) {
            showDialog( 2 );
        } else if( itemId == R.id.menuItemSupport ) {
                GuitarApplication.sendSupportEmail( this, String.format( "%s %s support", 
                    getResources().getString( StringIds.app_name ), 
                    GuitarApplication.getVersionName() ), 
                    getResources().getString( StringIds.ui_support_body ) );
        } else if( itemId == R.id.menuItemFeedback ) {
            showDialog( 7 );
        } else if( itemId == R.id.menuItemAbout ) {
            showDialog( 1 );
        } else {
            result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    // Dialog

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog result;
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        switch( id ) {
            case 1:
                result = UiUtils.createAboutDialog( this, GuitarApplication.getAboutText() );
                break;
            case 2:
                builder.setMessage( UiUtils.readText( getResources()
                    .openRawResource( RawIds.changelog ) ) );
                builder.setPositiveButton( StringIds.ui_ok, null );
                builder.setIcon( android.R.drawable.ic_dialog_info );
            // For English and French the plain changelog title is used. Any other language gets
            // the name of English in that language appended, since the changelog text is not
            // translated.
            String language = Locale.getDefault().getLanguage();
            if( language.equals( "en" ) || language.equals( "fr" ) ) {
                builder.setTitle( StringIds.ui_changelog );
            } else {
                builder.setTitle( getResources().getString(
                        StringIds.ui_changelog ) + " ("
                        + Locale.ENGLISH.getDisplayLanguage() + ")" );
            }
            result = builder.create();
            break;
            case 4:
                // The message starts empty because onPrepareDialog fills it in each time dialog 4
                // is shown.
                builder.setMessage( Html.fromHtml( "" ) );
                builder.setPositiveButton( StringIds.ui_ok, null );
                builder.setIcon( android.R.drawable.ic_dialog_info );
                builder.setTitle( StringIds.ui_position );
                result = builder.create();
                break;
            case 5:
                result = GuitarApplication.createRateDialog( builder );
                break;
            case 6:
                builder.setIcon( android.R.drawable.ic_dialog_info );
                builder.setTitle( StringIds.ui_limited_title );
                builder.setMessage( StringIds.ui_limited_message );
                builder.setPositiveButton( StringIds.ui_ok, null );
                result = builder.create();
                break;
            case 7:
                builder.setIcon( android.R.drawable.ic_dialog_info );
                builder.setTitle( StringIds.ui_feedback );
                builder.setMessage( getResources().getString( StringIds.ui_feedback_message ) 
                    + "\n"
                    + getResources().getString( StringIds.ui_contact ) 
                    + " support@tabs.example");
                builder.setPositiveButton( StringIds.ui_ok, null );
                result = builder.create();
                break;
            default:
                result = super.onCreateDialog( id );
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch( id ) {
            case 4:
                // The position shown is its index in the tab's position list plus one. For
                // positions [0, 120, 240] and current position 120, the text reads 2/3. A position
                // missing from the list gives 0.
                int position = player.getCurrentPosition();
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog
                        .setMessage( Html
                                .fromHtml( TabManager
                                        .getInstance()
                                        .getTabTitle()
                                        + "\n" 
                                        + "<br><b>" 
                                        + getResources().getString( StringIds.ui_position_label ) 
                                        + " " 
                                        + ( TabManager.getInstance()
                                                .getPositions().indexOf(
                                                        Integer.valueOf( position ) ) + 1 )
                                        + "/"
                                        + TabManager.getInstance()
                                                .getPositions().size()
                                        + "</b>"
                                        + "<br>\n"
                                        + TabManager.getInstance()
                                                .getPositionText( position ) ) );
                break;
        }
    }

    // Result

    @Override
    protected void onActivityResult( int requestCode, int resultCode,
            Intent intent ) {
        // Cancelled results are ignored. Any OK result refreshes the tempo button label from the
        // current tab tempo.
        if( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
                case 1:
                    demoStarted = true;
                    break;
                case 2:
                    demoStarted = false;
                    break;
                case 3:
                    // A returned tempo of 0, or one equal to the current tempo, starts no work.
                    // Otherwise TempoChangeTask applies it behind a loading dialog.
                    Bundle bundle = intent.getExtras();
                    int tempo = bundle.getInt( "TEMPO" );
                    if( tempo != 0 && tempo != TabManager.getInstance().getTempo() ) {
                        Dialog dialog = UiUtils.createLoadingDialog( this );
                        dialog.show();
                        AsyncTask<Void, ?, ?> task = new TempoChangeTask(
                                this, tempo, dialog );
                        task.execute();
                    }
                    break;
                case 4:
                    // The position button shows the 1-based index of the player's current position
                    // within the tab's position list.
                    int position = player.getTab().getPositions().indexOf(
                            player.getCurrentPosition() ) + 1;
                    positionButton.setText( String.valueOf( position ) );
                    break;
                default:
                    break;
            }
            setPositionLabel( TabManager.getInstance().getTempo() );
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Asks for a 32-bit RGBA window surface once the window is attached.
        window.setFormat( PixelFormat.RGBA_8888 );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,
            String key ) {
        // String count is applied to the fretboard at once. The keep-screen value is only copied
        // into preferenceFlag. Other keys are ignored.
        if( AppInitializer.getKey( StringIds.pref_string_count )
                .equals( key ) ) {
            guitarView.setStringCount( Integer.valueOf(
                    AppInitializer.getString( StringIds.pref_string_count ) ).intValue() );
        } else if( AppInitializer.getKey( StringIds.pref_keep_screen )
                .equals( key ) ) {
            preferenceFlag = AppInitializer.getBoolean( StringIds.pref_keep_screen );
        }
    }

    // TouchListener

    @Override
    public final boolean isTouchBlocked( TouchTarget id ) {
        boolean result = false;
        // Blocking applies only in tactile mode with tap enabled. With pressedPoints {A, B},
        // tapping C is blocked, tapping A removes A, and tapping B then empties the set and
        // resumes the player. An empty set lets every tap through and resumes the player each
        // time.
        if( getViewMode() == ViewMode.TACTILE && player.tapEnabled ) {
            if( pressedPoints.isEmpty() || pressedPoints.contains( id ) ) {
                pressedPoints.remove( id );
                if( pressedPoints.isEmpty() ) {
                    player.resume();
                }
            } else {
                result = true;
            }
        }
        return result;
    }
    
    public final ViewMode getViewMode() {
        // Tactile mode is chosen only when the stored mode equals the tactile preference value.
        // Any other or unknown value falls back to VISUAL.
        if( viewMode == null ) {
            if( AppInitializer.getPrefValue( StringIds.pref_mode_tactile )
                    .equals( AppInitializer
                            .getString( StringIds.pref_mode ) ) ) {
                viewMode = ViewMode.TACTILE;
            } else {
                viewMode = ViewMode.VISUAL;
            }
        }
        return viewMode;
    }

    public final void setViewMode( ViewMode viewMode ) {
        this.viewMode = viewMode;
        // The mode is written back to preferences, so getViewMode restores it in the next
        // onCreate.
        switch( viewMode ) {
            case VISUAL: {
            AppInitializer.setPrefValue( StringIds.pref_mode,
                    AppInitializer.getPrefValue( StringIds.pref_mode_visual ) );
            guitarView.setInputMode( InputMode.DISPLAY );
            guitarView.setTouchEnabled( false );
                break;
            }
            case TACTILE: {
            AppInitializer.setPrefValue( StringIds.pref_mode,
                    AppInitializer.getPrefValue( StringIds.pref_mode_tactile ) );
            guitarView.setInputMode( InputMode.TAP );
            guitarView.setTouchEnabled( true );
                if (!GuitarApplication.isMainPackage()) {
                    // Outside the main package, tactile mode is timed. An earlier pending idle
                    // task is removed first, so each switch restarts a single 30 second countdown.
                    uiHandler.removeCallbacks( idleTask );
                    uiHandler.postDelayed( idleTask, 30000 ); // 30 seconds
                }
            // Clearing the expected touches means the first tap in the new mode is not blocked.
            pressedPoints.clear();
                break;
            }
            default : {
                break;
            }
        }
    }
    
    static int findNextUnplayed( TabManager tabs, int track, int barIndex,
            int beatIndex ) {
        // Scans beats from beatIndex to the end of the bar and returns the first beat holding any
        // unplayed note. It returns -1 when there is none, including when beatIndex is already
        // past the last beat.
        int index = -1;
        for( int i = beatIndex; i < tabs.getBeatCount( track, barIndex ); i++ ) {
            for( int j = 0; j < tabs.getNoteCount( track, barIndex, i ); j++ ) {
                if( !tabs.isPlayed( track, barIndex, i, j ) ) {
                    return i;
                }
            }
        }
        return index;
    }

    static void updatePositionLabel( JimiTabsActivity activity, int value ) {
        activity.setPositionLabel( value );
    }

    private void setPositionLabel( int value ) {
        // Despite its name, this writes the value onto the tempo button. Callers pass a tempo.
        Button button = (Button) findViewById( R.id.tempoButton );
        button.setText( String.valueOf( value ) );
    }

    static void setToggleLabel( ToggleButton view, CharSequence label,
            boolean onAsWell ) {
        // The off text is always replaced. The on text is replaced only when onAsWell is true, so
        // the start and end markers keep their own checked text.
        view.setText( label );
        if( onAsWell ) {
            view.setTextOn( label );
        }
        view.setTextOff( label );
    }

    static void updateMarkerLabels( JimiTabsActivity activity ) {
        // Marker bars are shown 1-based. With startIndex 2 and endIndex 5, the labels read "[ 3"
        // and "6 ]".
        setToggleLabel( activity.startMarker, "[ "
                + ( activity.player.startIndex + 1 ) + "  ", false );
        setToggleLabel( activity.endMarker, "  "
                + ( activity.player.endIndex + 1 ) + " ]", false );
        activity.updateBarLabel( activity.player.getCurrentBar() );
    }

    final void updateBarLabel( int barIndex ) {
        StringBuilder textBuilder = new StringBuilder();
        // The brackets show where the bar lies against the loop range of track 0. With 10 bars,
        // start 2 and end 5: bar index 0 gives "| 1 [", index 3 gives "[ 4 ]", and index 7 gives
        // "] 8 |".
        int lastIndex = player.getTab().getMeasureCount( 0 ) - 1;
        if( player.endIndex < lastIndex && barIndex > player.endIndex ) {
            textBuilder.append( "] " );
        } else if( player.startIndex > 0 && barIndex >= player.startIndex ) {
            textBuilder.append( "[ " );
        } else {
            textBuilder.append( "| " );
        }
        
        textBuilder.append( barIndex + 1 );
        
        if( player.startIndex > 0 && barIndex < player.startIndex ) {
            textBuilder.append( " [" );
        } else if( player.endIndex < lastIndex && barIndex <= player.endIndex ) {
            textBuilder.append( " ]" );
        } else {
            textBuilder.append( " |" );
        }
        
        setToggleLabel( stringToggle, textBuilder, true );
    }

    static void showNotes( JimiTabsActivity activity, FretNote[][] notes,
            int position ) {
        // The position is set before the notes, so the fretboard gets both for the same beat.
        activity.guitarView.setPosition( position );
        activity.guitarView.setNotes( notes );
    }

    static void refreshGrid( JimiTabsActivity activity ) {
        // Does nothing if the grid has no adapter yet.
        BaseAdapter adapter = (BaseAdapter) activity.tabGrid.getAdapter();
        if( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    // Bars beyond the fourth need the full version, except for demo tabs
    static boolean checkBarAllowed( JimiTabsActivity activity, int barIndex ) {
        // For bar indexes above 4, outside the main package and not in a demo, this shows the rate
        // dialog, pauses, rewinds to bar 0 and returns false.
        boolean result = false;
        if( !activity.demoStarted && barIndex > 4
                && !GuitarApplication.isMainPackage() ) {
            activity.showDialog( 5 );
            activity.player.pause();
            activity.player.moveToBar( 0 );
        } else {
            result = true;
        }
        return result;
    }

    static FretNote createNote( TabManager tabs, int track, int barIndex,
            int beatIndex, int noteIndex, int color ) {
        // The fret is narrowed to a byte for FretNote. The text label is null when the beat has no
        // TabNote.
        int fret = tabs.getFret( track, barIndex, beatIndex, noteIndex );
        TabNote tabNote = tabs.getTabNote( track, barIndex, beatIndex, noteIndex );
        return new FretNote( (byte) fret, color,
                tabNote == null ? null : tabNote.toString() );
    }

    // Collects the notes of the current beat and of up to two following
    // unplayed beats, one row per string
    static FretNote[][] buildNotes( TabManager tabs, int track, int barIndex,
            int beatIndex, int nextBar ) {
        // The preview setting is parsed as an integer: 0 shows only the current beat, 1 adds the
        // next unplayed beat, and 2 or more adds one more.
        int previewCount = Integer.valueOf( AppInitializer
                .getString( StringIds.pref_preview_count ) );
        // Rows are indexed by 6 minus the string number, so string 6 fills row 0 and string 1
        // fills row 5. Numbers above 6 are skipped. Each row holds up to three notes.
        FretNote[][] notes = new FretNote[6][];
        int[] bars = new int[2];
        int[] beats = new int[2];
        int currentBar = barIndex;
        int currentBeat = beatIndex;
        // Each step searches one beat past the previous find. If its bar has nothing left, it
        // takes the first unplayed beat of nextBar. Example: from bar 2 beat 3 with nextBar 3, the
        // first step finds bar 2 beat 4, and the second finds bar 3 beat 0. A step that finds
        // nothing ends the loop.
        for( int k = 0; k < bars.length && currentBar != -1
                && currentBeat != -1; k++ ) {
            bars[k] = -1;
            beats[k] = -1;
            currentBeat++;
            int found = findNextUnplayed( tabs, track, currentBar, currentBeat );
            if( found != -1 ) {
                bars[k] = currentBar;
                beats[k] = found;
            } else if( nextBar != -1 && nextBar < tabs.getMeasureCount( track ) ) {
                int first = findNextUnplayed( tabs, track, nextBar, 0 );
                if( first != -1 ) {
                    bars[k] = nextBar;
                    beats[k] = first;
                }
            }
            currentBar = bars[k];
            currentBeat = beats[k];
            // Once nextBar has supplied a beat, it is cleared, so a later step cannot jump to it
            // again.
            if( bars[k] == nextBar ) {
                nextBar = -1;
            }
        }
        // beats[0] is checked as well, because a first step that finds nothing ends the loop and
        // leaves bars[1] and beats[1] at their default 0.
        if( previewCount > 1 && beats[1] != -1 && beats[0] != -1 ) {
            int count = tabs.getNoteCount( track, bars[1], beats[1] );
            for( int k = 0; k < count; k++ ) {
                int string = tabs.getStringNumber( track, bars[1], beats[1], k );
                if( string <= 6 ) {
                    if( notes[6 - string] == null ) {
                        notes[6 - string] = new FretNote[3];
                    }
                    ArrayUtils.append( notes[6 - string], createNote( tabs,
                            track, bars[1], beats[1], k, 1724645376 ) );
                }
            }
        }
        // Previews are appended before the current beat's notes: the second preview first, then
        // the first.
        if( previewCount > 0 && beats[0] != -1 ) {
            int count = tabs.getNoteCount( track, bars[0], beats[0] );
            for( int k = 0; k < count; k++ ) {
                int string = tabs.getStringNumber( track, bars[0], beats[0], k );
                if( string <= 6 ) {
                    if( notes[6 - string] == null ) {
                        notes[6 - string] = new FretNote[3];
                    }
                    ArrayUtils.append( notes[6 - string], createNote( tabs,
                            track, bars[0], beats[0], k, -1711289344 ) );
                }
            }
        }
        BitSet strings = new BitSet();
        // The current beat's notes are added last. Each TabNote gets its fret set before the
        // FretNote is built from it.
        for( int k = 0; k < tabs.getNoteCount( track, barIndex, beatIndex ); k++ ) {
            int string = tabs.getStringNumber( track, barIndex, beatIndex, k );
            if( string <= 6 ) {
                byte fret = (byte) tabs.getFret( track, barIndex, beatIndex, k );
                TabNote tabNote = tabs.getTabNote( track, barIndex, beatIndex, k );
                if( tabNote != null ) {
                    tabNote.setFret( fret );
                }
                if( notes[6 - string] == null ) {
                    notes[6 - string] = new FretNote[3];
                }
                // The colour depends on whether the note has already been played.
                int color = tabs.isPlayed( track, barIndex, beatIndex, k ) ? -16751104
                        : -16724992;
                ArrayUtils.append( notes[6 - string], createNote( tabs, track,
                        barIndex, beatIndex, k, color ) );
                strings.set( 6 - string );
            }
        }
        return notes;
    }

}
