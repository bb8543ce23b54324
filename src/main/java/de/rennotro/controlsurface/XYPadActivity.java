/*
 * Turns touches on XY pads, launchpad-style note grids, a kaoss-style pad with its controls, and
 * optional slider overlays into MIDI bytes sent through sendBytes. It also turns device sensor
 * readings into pad positions, and it mirrors incoming MIDI back onto the same views. onResume
 * reads preferences into channels, controller numbers, grid sizes and layoutMode. It then calls
 * setupPads, which picks the visible views for that layout and loads XML pad maps through
 * loadPadMap. dispatchTouchEvent hit-tests each pointer and pins the view it lands on in buttons,
 * so later moves and ups reach that view; the views call back into setNote, setControl,
 * setParameter and onValueChanged. onMidiData updates pad highlights, positions and titles from
 * incoming data, and onPause writes the shared state (pad states, mutes, toggles, slider flags)
 * back to preferences.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.music.KaossControls;
import de.rennotro.android.widget.music.KaossPad;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MidiTimecode;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.music.ParameterListener;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.music.ValueListener;
import de.rennotro.android.widget.music.XYPad;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Registers itself as value, parameter and sensor listener, so every pad view and the sensor
 * manager report into this one object. The callbacks that build MIDI (setNote, setControl,
 * setParameter) are synchronized because they share and overwrite the same message arrays.
 */
public class XYPadActivity extends EditableSubActivity implements ValueListener, ParameterListener, SensorEventListener
{
	/**
	 * Reusable message buffers. The low nibble of the status byte and the data bytes are
	 * overwritten before every send, so no array is allocated per touch event.
	 */
	private byte[]	noteMessage = new byte[] { (byte)0x90, 0x00, 0x00 },
					clockMessage = new byte[] { (byte)0xF8 },
					aftertouchMessage = new byte[] { (byte)0xD0, 0x00 };
	/**
	 * One pitch-bend buffer per XY pad (0 left, 1 right) and five control-change buffers.
	 * Control-change slot pad*2 is x and pad*2+1 is y, and slot 4 is the right pad's z. The data
	 * bytes kept from the last send serve as the last-sent value that setParameter compares
	 * against, to skip repeats.
	 */
	private byte[][]pitchBendMessages = new byte[][]{	{ (byte)0xE0, 0x00, 0x00 },	{ (byte)0xE0, 0x00, 0x00 } },
					controlChangeMessages = new byte[][]{	{ (byte)0xB0, 0x00, 0x00 }, { (byte)0xB0, 0x00, 0x00 },	{ (byte)0xB0, 0x00, 0x00 },
															{ (byte)0xB0, 0x00, 0x00 }, { (byte)0xB0, 0x00, 0x00 } };
	/**
	 * padCounts maps a layout id 0..5 to a grid side length. controlNumbers holds one number per
	 * axis: values up to 127 send that CC, 128 disables the axis, and 129..137 pick a pitch-bend
	 * variant in setParameter. In inversions, bit 0 flips x and bit 1 flips y. scaleIntervals
	 * lists semitone offsets for kaoss notes and defaults to all 12 steps. savedPadLayouts keeps
	 * the layout that onEditPrepare replaced with 4.
	 */
	private int[] 	padCounts = new int[] { 1, 2, 3, 4, 6, 8 },
					controlNumbers = new int[] { 7, 2, 1 ,74, 0 },
					inversions = new int[] { 0, 0 },
					scaleIntervals = new int[] { 0,1,2,3,4,5,6,7,8,9,10,11 },
					savedPadLayouts = new int[2], buttonIds, xyPadIds, launchPadIds;
	/**
	 * padMutes is indexed like controlChangeMessages; true suppresses sending on that axis while
	 * the value is still tracked.
	 */
	private boolean padMutes[] = new boolean[] { false, false, false, false, false },
				sensorPaused, isSpecialLayout, touchLocked, swapSensorAxes, assignMode = true;
	// sensor types by "xy_sensor2" index
	private int[]	sensorTypes = new int[] { 0, 1, 2, 3, 5, 7, 8, 4, 6, 9, 10, 11 };
	/**
	 * muteMask -1 means no stored mask, so setupPads derives per-layout defaults; otherwise bit i
	 * mirrors padMutes[i]. channelOffset is added to the XY channels in setParameter and is 1 only
	 * in the special two-grid layout. padCount2 is the grid side and totalPads its square.
	 */
	private int		leftMidiChannel, rightMidiChannel, midiChannel, padCountSetting = 4, kScale, scaleBaseNote = 36,
					layoutMode = 0, padCount2, totalPads, leftBaseNote = 36, rightBaseNote = 45, aftertouchMode,
					leftPadLayout, rightPadLayout, channelOffset, muteMask = -1, sensorIndex, tapCount;
	private LaunchPad leftLaunchPad, rightLaunchPad;
	private XYPad leftPad, rightPad;
	private KaossControls kaossControls;
	private KaossPad kaossPad;
	/**
	 * Index 0 is the left grid and 1 the right; value 4 marks a grid driven by its XML pad map, so
	 * setNote and setControl hand it to sendPadMessage or skip it instead of computing notes.
	 */
	private byte[]	padModes = new byte[4];
	private long	lastTapTime;
	/**
	 * doubleGravity spans -g..+g, so the accelerometer formula maps that range onto 0..1. For
	 * example a raw 0 with no offset gives (0 + 9.81) / 19.62 = 0.5, the centre.
	 */
	private float 	normX = 120.0f, normY = 160.0f, normZ, sensorMaxRange, gravity = 9.81f, doubleGravity = gravity * 2.0f;
	private float	rawX, rawY, rawZ, tiltOffsetX, tiltOffsetY, tiltOffsetZ;
	/**
	 * edgeMargin starts in dp-like units and is multiplied by density in onCreate; a touch within
	 * it of both a horizontal and a vertical screen edge opens the popup.
	 */
	private float	defaultWidth = 320.0f, defaultHeight = 240.0f, edgeMargin = 13.0f;
	/**
	 * -1 means no sensor event has been seen yet, so the first one is never throttled.
	 */
	private long 	lastSensorTime = -1;
	/**
	 * sysexIndex counts the pad values filled from consecutive 0x92 messages in onMidiData. A
	 * control change or a layout-3 note resets it to 0.
	 */
	private int 	lastTouchX, lastTouchY, sysexIndex = 0;
	/**
	 * 1800000 ms is 30 minutes, the delay before message 8456 once the first MIDI data arrives in
	 * the free build.
	 */
	private int		demoTimeoutMs = 1800000;
	private boolean scaleNotesMode = true;
	/**
	 * Hold one bit per pad position for grouped pads whose mapping matches the listed toggle
	 * messages. loadPadMap builds them, and onResume uses them as the fallback when no toggle
	 * state is saved.
	 */
	private long	toggledMaskL, toggledMaskR;
	/**
	 * portraitLocked narrows the right-edge popup strip in dispatchTouchEvent. restoringToggles is
	 * true only while onResume restores saved toggle masks.
	 */
	private boolean portraitLocked, multitouchActive, restoringToggles;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	/**
	 * Stores the negated current raw acceleration. The accelerometer formula adds these offsets, so
	 * the current pose moves toward the centre.
	 */
	private void calibrateTilt()
	{
		// Example: a resting raw x of 2.0 gives an offset of -2.0. The next reading of 2.0 then
		// yields normX = (2 - 2 + 9.81) / 19.62 = 0.5.
		tiltOffsetX = -rawX;
		tiltOffsetY = -rawY;
		tiltOffsetZ = -rawZ;
	}
	
	/**
	 * Concatenates the state strings of the two views visible in layoutMode; restorePadStates
	 * later splits the saved string at character 128. Layout 4 and any unknown layout return null,
	 * because kaoss settings are saved separately as K_ preferences.
	 */
	private String buildPadStates()
	{
		switch( layoutMode )
		{
			case 0:
			case 3:
			return leftPad.getPadState()+rightPad.getPadState();
			
			case 1:
			return leftLaunchPad.getPadState()+rightPad.getPadState();
			
			case 2:
			return leftLaunchPad.getPadState()+rightLaunchPad.getPadState();
		}
		
		return null;
	}
	
	/**
	 * Wires every pad view to this activity, shows only the views that layoutMode uses, and
	 * computes container paddings. It then restores saved states and loads XML pad maps. It is
	 * called from onResume and again from onEditPrepare after a grid switches to map mode, so it
	 * must tolerate being run repeatedly.
	 */
	private void setupPads()
	{	
		// Fallback paddings in pixels. xS and yS are the stored pad sizes (written by setProgram
		// divided by density), and ab and bb become the bottom padding of the left and right
		// containers.
		int xS = 3, yS = 3, ab = 2, bb = 2;
		
        int flags = 0;
				
		leftLaunchPad = (LaunchPad)findViewById(ViewIds.launchpad_left);
		rightLaunchPad = (LaunchPad)findViewById(ViewIds.launchpad_right);
		leftPad = (XYPad)findViewById(ViewIds.pad_left);
		rightPad = (XYPad)findViewById(ViewIds.pad_right);
		kaossControls = (KaossControls)findViewById(ViewIds.kaosscontrols);
		// Both kaoss views report with pad id 3, which setNote routes to the scale branch and
		// setParameter to the right-hand CC slots on the kaoss channel.
		kaossControls.addListener( this );
		kaossControls.setPadID( 3 );
		kaossPad = (KaossPad)findViewById( ViewIds.kaosspad );
		kaossPad.setListener( this );
		kaossPad.setPadID( 3 );
		
		leftLaunchPad.setPadLayout( leftPadLayout );
        leftLaunchPad.setNumPads( padCount2 );
        leftLaunchPad.addListener( this );
        leftLaunchPad.setPadID( 0 );
        // Flag bits given to both grids: bit 0 when ObjectTunnel.isFree, bit 1 when assignMode is
        // off, bit 2 when both grids share a MIDI channel.
        flags = ObjectTunnel.isFree ? 1 : 0;
        flags |= assignMode ? 0 : 2;
        flags |= leftMidiChannel == rightMidiChannel ? 4 : 0;
        leftLaunchPad.setFlags( flags );
		
		rightLaunchPad.setPadLayout( rightPadLayout );
		rightLaunchPad.setNumPads( padCount2 );
		rightLaunchPad.addListener( this );
		rightLaunchPad.setPadID( 1 );
		rightLaunchPad.setFlags( flags );
		
		leftPad.addListener( this );
		leftPad.setPadID( 0 );
		rightPad.addListener( this );
	    rightPad.setPadID( 1 );
	        
	    ViewGroup vg = (ViewGroup)findViewById(ViewIds.top);
	    
	    View v = findViewById( ViewIds.padcontainer_left );
	    v.setVisibility( View.VISIBLE);
	    
	    // Saved pad states, mutes and toggles were built for the previous layout. When the layout
	    // has changed since the last run they are discarded, so a state string is never applied to
	    // a different view.
	    if( layoutMode != getIntPref( "xy_lastlayout", 1 ) )
	    {
	    	prefsEditor.remove( "padStates" );
	    	    	
	    	muteMask = -1;
				
	    	putPref( "ccMuteMask", muteMask );
	    	
	    	if( padModes[0] == 4 )
	    	{
	    		putLongPref( "xy_toggled_l", 0);
	    		leftLaunchPad.setToggled( 0 );
	    	}
	    	if( padModes[1] == 4 )
	    	{
	    		putLongPref( "xy_toggled_r", 0);
	    		rightLaunchPad.setToggled( 0 );
	    	}
	    }
	    	    
        switch( layoutMode )
        {
        	case 0:
        	case 3:
        	kaossControls.setVisibility( View.GONE );
        	kaossPad.setVisibility( View.GONE );
        	leftLaunchPad.setVisibility( View.GONE );
        	rightLaunchPad.setVisibility( View.GONE );
	    	leftPad.setVisibility( View.VISIBLE );
	    	rightPad.setVisibility( View.VISIBLE);
	    	
	    	// With no stored mask, layout 3 mutes axes 0 and 1 because the left XY pad is hidden
	    	// there, and layout 0 leaves all axes open. A stored mask sets each flag from its bit.
	    	for( int i = 0; i < padMutes.length; i++ )
	    	{
	    		if( muteMask < 0 )
	    			padMutes[i] = layoutMode != 0 && i < 2 ? true : false;
	    		else padMutes[i] = (muteMask & (1<<i)) != 0 ? true : false;
	    	}
	    	
	    	xS = Integer.parseInt( prefs.getString( "xy_pad_0", "3" ) );
	    	yS = Integer.parseInt( prefs.getString( "xy_pad_1", "3" ) );
	    	ab = (int)(xS*density);
	    	bb = (int)(yS*density);
	    	
	    	if( layoutMode == 3 )
	    		findViewById( ViewIds.padcontainer_left).setVisibility( View.GONE );
	    	
	    	rightPad.toggleInGroup();
	    	break;
	    	
	    	case 4:	// kaoss-pad
	    	leftLaunchPad.setVisibility( View.GONE );
	    	leftPad.setVisibility( View.GONE );
	    	rightPad.setVisibility( View.GONE);
	    	rightLaunchPad.setVisibility( View.GONE );
	    	kaossControls.setVisibility( View.VISIBLE );
	    	// Defaults in the order scale, base note, note mode, pad count, channel. This order
	    	// matches ids 0x300..0x304 (768..772), which onValueChanged handles below.
	    	int[] page = new int[] { 0,36,0,4,0 };  
	    	try 
	    	{
	    		page[0] = prefs.getInt( "K_SCALE", 0 );
	    		page[1] = prefs.getInt( "K_BASENOTE", 36 );
	    		page[2] = prefs.getInt( "K_NOTES", 0 );
	    		page[3] = prefs.getInt( "K_PAD_COUNT", 4 );
	    		page[4] = prefs.getInt( "K_MIDI_CHANNEL", 0 );
	    	}
	    	catch( Exception e )
	    	{
	    		e.printStackTrace();
	    	}
	    	kaossControls.setScales( loadScaleNames() );
	    	kaossControls.bindMidi( this, page );
	    	kaossControls.setBaseNote( leftBaseNote, -1 );
	    	kaossPad.setVisibility( View.VISIBLE );
	    	
	    	for( int i = 0; i < padMutes.length; i++ )
	    	{
	    		if( muteMask < 0 )
	    			padMutes[i] = i < 2 ? true : false;
	    		else padMutes[i] = (muteMask & (1<<i)) != 0 ? true : false;
	    	}
	    	
	    	try
	    	{
				// Replays each kaoss setting through onValueChanged, so the fields and the kaoss
				// pad update exactly as if the user had changed them. For example, index 3 becomes
				// id 771 and sets the pad count.
				for( int i = 0; i < page.length; i++ )
					onValueChanged(0x300 + i, page[i]);
			}
	    	catch( Exception e ) {}
	    	
	    	// Equals 2 * density truncated; for example, density 1.5 gives 3 pixels.
	    	ab = (int)(3*density-density);
	    	bb = (int)(3*density-density);
	    	break;
	    	
	    	case 1:	// one launchpad, right xy-pad
        	kaossControls.setVisibility( View.GONE );
        	kaossPad.setVisibility( View.GONE );
	    	leftLaunchPad.setVisibility( View.VISIBLE );
	    	leftLaunchPad.setBaseNote( leftBaseNote, rightBaseNote );
	    	leftPad.setVisibility( View.GONE );
	    	rightPad.setVisibility( View.VISIBLE);
	    	rightPad.toggleInGroup();
	    	rightLaunchPad.setVisibility( View.GONE );
	    	
	    	// Axes 0 and 1 are always muted here, because the left XY pad is replaced by a grid;
	    	// only the right pad's axes follow the stored mask.
	    	for( int i = 0; i < padMutes.length; i++ )
	    	{
	    		if( muteMask < 0 )
	    			padMutes[i] = i < 2 ? true : false;
	    		else padMutes[i] = i < 2 || (muteMask & (1<<i)) != 0 ? true : false;
	    	}
	        
	    	yS = Integer.parseInt( prefs.getString( "xy_pad_1", "3" ) );
	    	bb = (int)(yS*density);
	    	ab = 2;
	    	break;
	    	
	    	case 2:	// two launchpads
	    	kaossControls.setVisibility( View.GONE );
        	kaossPad.setVisibility( View.GONE );
	    	leftLaunchPad.setVisibility( View.VISIBLE );
	    	leftLaunchPad.setBaseNote( leftBaseNote, rightBaseNote );
	    	leftPad.setVisibility( View.GONE);
	    	rightPad.setVisibility( View.GONE);
	    	rightLaunchPad.setVisibility( View.VISIBLE );
	    	rightLaunchPad.setBaseNote( leftBaseNote, rightBaseNote );
	    	
	    	// Both XY pads are hidden, so every axis is muted, and muteMask 31 sets bits 0..4 to
	    	// match.
	    	for( int i = 0; i < padMutes.length; i++ )
	    	{
	    		padMutes[i] = true;
	    	}
	    	ab = (int)(3*density-density);
	    	bb = (int)(3*density-density);
	    	muteMask = 31;
	    	break;
        }
        
        try 
        {
            // The left container gets xS-based padding on three sides. The right one uses 3
            // instead of yS whenever a sensor is selected (xy_sensor2 > 0). A non-numeric
            // preference lands in the catch, and the paddings stay as they were.
            int n = (int)(xS*density);
            ((ViewGroup)leftPad.getParent()).setPadding(n,n,n,ab);
            n = (int)((Integer.valueOf(prefs.getString("xy_sensor2", "0")) > 0 ? 3 : yS)*density);
            ((ViewGroup)rightPad.getParent()).setPadding(n,n,n,bb);
		} 
        catch (Exception e)
		{ e.printStackTrace(); }
        
        // Reset before the special-layout test below, so a previous run's offset cannot leak into
        // the new layout.
        isSpecialLayout = false;
        channelOffset = 0;
        // padModes follows the configured layouts, so a layout value of 4 switches a grid into
        // pad-map handling in setNote and setControl.
        padModes[0] = (byte)leftPadLayout;
        padModes[1] = (byte)rightPadLayout;
		// Layout 4 keeps its state in the K_ preferences, so only the XY and grid layouts read
		// padStates.
		if( layoutMode < 4 ) restorePadStates();
        
        if( layoutMode == 1 || layoutMode == 2 )
        {
        	// Special mode requires two grids, both in layout 3, on one channel, with at least 6
        	// pads per side and rightBaseNote 1. In that mode control changes move up one channel,
        	// and muteMask 32 sets only bit 5, which lies outside the five axis bits. The loop
        	// unmutes axes 0..3 and leaves axis 4 as it was.
        	isSpecialLayout = layoutMode == 2 &&
        					  leftPadLayout == 3 && rightPadLayout == 3 &&
        					  leftMidiChannel == rightMidiChannel &&
        					  padCount2 >= 6 && rightBaseNote == 1 ? true : false;
        	if( isSpecialLayout )
        	{
        		channelOffset = 1;
        		muteMask = 32;
        		for( int i = 0; i < padMutes.length - 1; i++ )
        			padMutes[i] = false;
        		rightLaunchPad.setShowNoteNames( true );
        	}
        	
        	// Layout 5 draws its notes from a scale chosen by index in lp1_scale or lp2_scale.
        	if( leftPadLayout == 5 )
        	{
        		int n = Integer.parseInt( prefs.getString( "lp1_scale", "0" ) );
        		leftLaunchPad.setScaledNotes(getScale(n));
        	}
        	
        	if( layoutMode == 2 && rightPadLayout == 5 )
        	{
        		int n = Integer.parseInt( prefs.getString( "lp2_scale", "0" ) );
        		rightLaunchPad.setScaledNotes(getScale(n));
        	}
        }
        
        // Grids in map mode (layout 4) load their XML map, and other grids are cleared with
        // loadPad(null). The left overlay loads only in layout 0, where the left XY pad is
        // visible, and the right overlay loads in layouts 0, 1 and 3.
        if( layoutMode <= 2 )
        {
        	if( layoutMode > 0 && leftPadLayout == 4 )
        		reloadPad(0, true);
        	else 
        		leftLaunchPad.loadPad( null, false );
        	
        	if( layoutMode == 2 && rightPadLayout == 4 )
        		reloadPad(1, true);
        	else
        		rightLaunchPad.loadPad( null, false );
        	
        	if( layoutMode == 0 && prefs.getBoolean("xy_overlay_0", false ) )
        		reloadPad(2, true);

	        if( layoutMode < 2 && prefs.getBoolean("xy_overlay_1", false ) )
	        	reloadPad(3, true);
        }
        
        if( layoutMode == 3 && prefs.getBoolean("xy_overlay_1", false ) )
        	reloadPad(3, true);
        
        // Stored so the next setupPads can detect a layout change and discard stale state.
        putPref("xy_lastlayout", layoutMode );
	}
	
	/**
	 * Splits the string written by buildPadStates. The first pad parses from the start, and the
	 * second from character 128 onward. Layout 3 restores only the right pad, because the left
	 * container is hidden. A string that is too short throws inside the try, and the pads keep
	 * their current state.
	 */
	private void restorePadStates()
	{
		try 
		{
			if( !prefs.contains( "padStates" ) ) return;
			
			String ps = prefs.getString( "padStates", "" );
			
			switch( layoutMode )
			{
				case 0:
				leftPad.setPadState( DeviceUtils.parseBytes( ps ) );
				rightPad.setPadState( DeviceUtils.parseBytes( ps.substring( 128 ) ));
				break;
				
				case 3:
				rightPad.setPadState( DeviceUtils.parseBytes( ps.substring( 128 ) ));
				break;
				
				case 1:
				leftLaunchPad.setPadState( DeviceUtils.parseBytes( ps ) );
				rightPad.setPadState( DeviceUtils.parseBytes( ps.substring( 128 ) ));
				break;
				
				case 2:
				leftLaunchPad.setPadState( DeviceUtils.parseBytes( ps ) );
				rightLaunchPad.setPadState( DeviceUtils.parseBytes( ps.substring( 128 ) ));
				break;
			}
		} 
		catch (Exception e) 
		{ e.printStackTrace(); };
	}
	
	@Override
	public synchronized void setControl( int pad, int x, int y )
	{
		// Aftertouch modes: 0 and 1 send polyphonic aftertouch (0xA0) for the computed note, 2 and
		// 3 send channel pressure (0xD0), and odd modes invert y. Any mode above 3 disables this
		// path entirely.
		if( aftertouchMode > 3 ) return;
		// Grids in pad-map mode have no note arithmetic, so they produce no aftertouch.
		if( pad <= 1 && padModes[pad] == 4 ) return;
		
		int mc = pad == 0 ? leftMidiChannel : rightMidiChannel;
		
		if( aftertouchMode <= 1 )
		{
			noteMessage[0] = (byte)(0xA0 | mc);
			noteMessage[1] = computeNote( pad, x );
			
			// computeNote returns -1 when no note maps to the pad, which reads as 255 unsigned,
			// and then nothing is sent.
			if( (noteMessage[1]&0xFF) == 255 ) return;
			
			// Example: in mode 1 a y of 100 sends pressure 127 - 100 = 27.
			noteMessage[2] = (byte)(aftertouchMode == 0 ? y: 127-y);
			try
			{ sendBytes( noteMessage ); }
			catch( Exception e ) { }
		}
		else if( aftertouchMode <= 3 )
		{
			// Channel pressure carries no note, but pads without a mapped note still send nothing.
			if( (computeNote( pad, x )&0xFF) == 255 ) return;
			
			aftertouchMessage[0] = (byte)(0xD0 | mc);
			aftertouchMessage[1] = (byte)(aftertouchMode == 2 ? y : 127-y);
			try
			{ sendBytes( aftertouchMessage ); }
			catch( Exception e ) { }
		}
	}
	
	/**
	 * Freezes the visible XY pads for pinch sizing and posts message 12322 with a label starting
	 * "Pinch". onMessage hides both slider overlays when it sees that label. touchLocked also
	 * stops setProgram from opening the popup until a size is stored.
	 */
	protected void setSizeMode( boolean on )
	{
		touchLocked = on;
		
		if( layoutMode == 0 )
			leftPad.setFrozen( on, -1 );
		if( layoutMode <= 1 )
		{
			rightPad.setFrozen( on, -1 );
			Message msg = Message.obtain();
			msg.what = 12322;
			Bundle dataBundle = new Bundle();
			dataBundle.putString("bpmString", "Pinch to set size.\nDouble-tap to confirm." );
			msg.setData(dataBundle);
			handler.sendMessage( msg );
		}
	}
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent evt )
	{
		try
		{	
			// A touch within edgeMargin of both a horizontal and a vertical edge, that is a
			// corner, opens the popup.
			if( (evt.getX() < edgeMargin || evt.getX() > screenWidth-edgeMargin ) && (evt.getY() < edgeMargin || evt.getY() > screenHeight-edgeMargin ) )
				return onSearchRequested();
			
			// Shifts the event by the positive parts of the top offset, except in 270-degree
			// rotation; negative components are ignored.
			int[] topOff = getTopOffset();
			if( currentRotation() != Surface.ROTATION_270 && ( topOff[0] != 0 || topOff[1] != 0 )) evt.offsetLocation( topOff[0] > 0 ? topOff[0] : 0, topOff[1] > 0 ? topOff[1] : 0);
			
			boolean fu = isFreeVersion;
			// Masking with 0xFF strips the pointer index bits, leaving the plain action code.
			int aN = 0xFF&evt.getAction();
			
			if( aN == MotionEvent.ACTION_DOWN )
			{
				// A down in the right-edge strip opens the popup; the strip is max(density, 1.5) *
				// 6 pixels wide, for example 12 px at density 2. From API 29 only the lower part
				// counts (below 66% of the height when portrait is locked, else 45%).
				if( evt.getX()-topOff[0] > screenWidth - Math.max(density,1.5f) *6 && ( Build.VERSION.SDK_INT < 29 || evt.getY() > screenHeight *( portraitLocked ? 0.66f : 0.45f)) )
				{
					lastTouchY = lastTouchX = -1;
					onSearchRequested();
					return true;
				}
				
				// A down in the bottom strip opens the popup only when it is far from the last
				// tracked touch (more than 80 px across or 120 px down). Otherwise it is moved up
				// 6 px so it still reaches the control. Setting lastTouchX and lastTouchY to -1
				// makes the next bottom-strip tap count as far away.
				if( evt.getY()-topOff[1] > screenHeight - Math.max(density,1.5f) *6 )
				{
					if( Math.abs( evt.getX()-lastTouchX) > 80 || Math.abs( evt.getY()-lastTouchY) > 120 )
					{
						lastTouchY = lastTouchX = -1;
						onSearchRequested();
						return true;
					}
					evt.offsetLocation( 0, -6 );
				}
				
				// A down on nothing that findViewAt knows is still consumed.
				View v = findViewAt( evt.getX(), evt.getY() );
				
				if( v == null ) return true;
				
				// double tap on the sensor pad recalibrates the tilt offsets
				if( sensorIndex > 0 && v instanceof XYPad && ((XYPad)v).getPadID() == 1 )
				{
					// Counts taps on the sensor-driven right pad: a tap within 200 ms of the first
					// increments the count, and a slower one resets it to 0. For example, taps at
					// 0 ms and 150 ms reach 2 and recalibrate; a tap at 250 ms after the first
					// starts over.
					if( tapCount == 0 )
					{
						lastTapTime = System.currentTimeMillis();
						tapCount++;
					}
					else
					{
						if( System.currentTimeMillis()-lastTapTime > 200 )
							tapCount = 0;
						else tapCount++;
					}
					if( tapCount == 2 ) calibrateTilt();
				}
				
				// From API 29, downs within about 8 density-units of the left edge or 7 of the
				// right edge reach no control.
				if( Build.VERSION.SDK_INT >= 29 && ( evt.getX()-topOff[0] > screenWidth - density*7 || evt.getX()-topOff[0] < density*8) ) 
					return true;
				
				// Pins the view to this pointer id, so moves and the up go to it even after the
				// finger leaves its bounds.
				buttons[evt.getPointerId(0)] = (TouchFilter)v;
				((TouchFilter)v).accept( evt, 0 );
				return true;
			}
			else if( aN == MotionEvent.ACTION_UP )
			{
				// A pinned view receives the up and is released. A MultiSlider also clears its own
				// pointer ids, so a later gesture starts clean.
				if(buttons[evt.getPointerId(0)] != null )
				{
					buttons[evt.getPointerId(0)].accept( evt, 0 );
					if( buttons[evt.getPointerId(0)] instanceof MultiSlider )
						((MultiSlider)buttons[evt.getPointerId(0)]).resetPointerIds();
					buttons[evt.getPointerId(0)] = null;
					return true;
				}
				
				View v = findViewAt( evt.getX(), evt.getY() );
				if( v == null ) return true;
				
				if( sensorIndex > 0 && v instanceof XYPad && ((XYPad)v).getPadID() == 1 )
				{
					if( System.currentTimeMillis() - lastTapTime > 200 ) tapCount = 0;
					if( tapCount >= 2 ) tapCount = 0;
				}
		        							
				// An up on an ImageButton counts as a release (action 0) of that device button
				// rather than a touch.
				if( v instanceof ImageButton )
				{
					onDeviceEvent( v.getId(), 0, 0 );
					return true;
				}
				
				((TouchFilter)v).accept( evt, 0 );
				return true;
			}
			else if( aN == MotionEvent.ACTION_POINTER_DOWN )
			{
				// In the free build, once more than 1200000 ms (20 minutes) have passed since
				// lastEventTime, second fingers are refused. The first refusal shows the notice
				// and sets bit 1 of ObjectTunnel.flags, which onResume reads back.
				if( isFreeVersion )
					if( System.currentTimeMillis()-lastEventTime > 1200000 )
					{
						if( !multitouchActive )
						{
							showDemoDisabled( "Multitouch" );
							ObjectTunnel.flags |= 2;
						}
						return true;
					}
				
				// The pointer index sits in the action's pointer-id bits and is shifted down and
				// masked to a byte.
				int i = evt.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		        int aid = 0xFF&i;
		        
		        if( evt.getX(aid) > screenWidth - density*6 || evt.getY(aid) > screenHeight - density*6)
		        {
		        	onSearchRequested();
		        	return true;
		        }
		        
		        // While the popup is open, another finger can press its toolbar buttons. A touch
		        // elsewhere dismisses an enabled popup and then still reaches the control
		        // underneath.
		        if( activePopup != null )
		        {
		        	View b = findToolbarViewAt( evt.getX(aid), evt.getY(aid) );
			        if( b != null )
			        {
			        	 onDeviceEvent( b.getId(), 1, aid );
				         return true;
			        }
			        else if( activePopup.isEnabled )
			        {
			        	activePopup.dismiss();
			        	activePopup = null;
			        }
		        }
				
		        View v = findViewAt( evt.getX(aid), evt.getY(aid) );
				
				if( v == null ) return true;

				((TouchFilter)v).accept( evt, aid );
				buttons[evt.getPointerId(aid)] = (TouchFilter)v;
			}
			else if( aN == MotionEvent.ACTION_POINTER_UP )
			{
				if( isFreeVersion )
					if( System.currentTimeMillis()-lastEventTime > 1200000 )
						return true;
				
				int i = evt.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		        int aid = 0xFF&i;
		        // A pointer up goes to its pinned view first. Otherwise it may release a toolbar
		        // button, and failing that it is hit-tested like a new touch.
		        if( buttons[evt.getPointerId(aid)] != null )
				{
					buttons[evt.getPointerId(aid)].accept( evt, aid );
					buttons[evt.getPointerId(aid)] = null;
					return true;
				}

				if( activePopup != null )
				{
					View b = findToolbarViewAt( evt.getX(aid), evt.getY(aid) );
					if( b != null )
					{
						onDeviceEvent( b.getId(), 0, aid );
						return true;
					}
				}
				
				View v = findViewAt( evt.getX(aid), evt.getY(aid) );
		        if( v == null ) return true;
		        
		        ((TouchFilter)v).accept( evt, aid );
			}
			else
			{
				// Moves walk every pointer: pinned views get the event, and unpinned pointers are
				// hit-tested. Their position is recorded for the bottom-strip check, and pressure
				// is tracked per pointer.
				if( fu ) lastSendTime = System.currentTimeMillis();
				for( int i = 0; i < evt.getPointerCount(); i++ )
				{
					if( fu )
					{
						if( i > 0 )
							if( lastSendTime-lastEventTime > 1200000 )
							{
								if( !multitouchActive )
								{
									showDemoDisabled( "Multitouch" );
									ObjectTunnel.flags |= 2;
								}
								return true;
							}
					}
					
					// A pinned view always wins over hit-testing, so a drag that leaves a pad
					// keeps controlling it.
					if( buttons[evt.getPointerId(i)] != null )
					{
						buttons[evt.getPointerId(i)].accept( evt, i );
						continue;
					}
					View v = findViewAt( evt.getX(i), evt.getY(i) );
					if( v == null ) continue;
					lastTouchX = (int)evt.getX(i);
					lastTouchY = (int)evt.getY(i);
					((TouchFilter)v).accept( evt, i );
					
					try
					{ trackPressure( evt, i ); }
					catch( Exception e) {}
				}
			}
		}
		catch( java.lang.IllegalArgumentException iae ) 
		{
		}
		catch( Exception e ) { e.printStackTrace(); }
		// Every touch is consumed, including ones that hit no control or threw, so the window's
		// default dispatch never sees them.
		return true;
	}
	
	/**
	 * Hit-tests in a fixed priority order: XY pads, grids, kaoss pad, kaoss controls, then the
	 * left and right slider overlays. Only shown views count. The bounds are strict on both sides,
	 * so a touch exactly on a view's edge pixel misses it. Every test writes into the shared
	 * locationBuffer2.
	 */
	private View findViewAt( float eX, float eY )
	{
		for( int i = 0; i < xyPadIds.length; i++ )
		{
			View v = findViewById( xyPadIds[i] );
			if( !v.isShown() ) continue;
			
			v.getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + v.getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + v.getHeight() )
		       		return v;
	        }
		}
		for( int i = 0; i < launchPadIds.length; i++ )
		{
			View v = findViewById( launchPadIds[i] );
			if( !v.isShown() ) continue;
			
			v.getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + v.getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + v.getHeight() )
		       			return v;
	        }
		}
		
		View v = findViewById( ViewIds.kaosspad );
		if( v.isShown() )
		{
			v.getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + v.getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + v.getHeight() )
		       		return v;
	        }
		}
		
		v = findViewById( ViewIds.kaosscontrols );
		if( v.isShown() )
		{
			v.getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + v.getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + v.getHeight() )
		       		return v;
	        }
		}
		
		// The slider overlays come last, so a shown XY pad or grid at the same spot is found
		// first.
		if( sliders == null ) return null;
		
		if( sliders[2] != null && sliders[2].isShown() )
		{
			sliders[2].getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + sliders[2].getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + sliders[2].getHeight() )
		       		return sliders[2];
	        }
		}
		
		if( sliders[3] != null && sliders[3].isShown() )
		{
			sliders[3].getLocationOnScreen( locationBuffer2 );
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + sliders[3].getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + sliders[3].getHeight() )
		       		return sliders[3];
	        }
		}
		
		return null;
	}
	
	/**
	 * Searches the open popup's content for the toolbar ids in buttonIds order, skipping missing
	 * and GONE buttons. activePopup must be non-null when this is called.
	 */
	private View findToolbarViewAt( float eX, float eY )
	{
		for( int i = 0; i < buttonIds.length; i++ )
		{
			View v = activePopup.getContentView().findViewById(buttonIds[i]);
			if( v == null || v.getVisibility() == View.GONE ) continue;
			
			v.getLocationOnScreen(locationBuffer2);
			if( eX > locationBuffer2[0] && eX < locationBuffer2[0] + v.getWidth() )
	        {
		       	if( eY > locationBuffer2[1] && eY < locationBuffer2[1] + v.getHeight() )
		       		return v;
	        }
		}
		return null;
	}
	
	/**
	 * Computes the note for a pad index in the aftertouch path. The left pad is always
	 * leftBaseNote + id. The right pad's note depends on rightPadLayout, and rightBaseNote values
	 * 0 and 1 act as modes rather than notes. Combinations not handled return -1, including
	 * layouts 4 and 5, and layout 3 with a base above 1.
	 */
	private byte computeNote( int pad, int id )
	{
		if( pad == 0 )
			return (byte)( leftBaseNote + id );
		
		switch( rightPadLayout )
		{
			case 0:
			return (byte)((pad == 0 ? leftBaseNote : rightBaseNote) + id);
			
			// A base of 0 or 1 continues right after the left grid: for example, leftBaseNote 36,
			// padCount2 4 and id 2 give 42.
			case 1:
			case 2:
			if( rightBaseNote > 1 ) return (byte)( rightBaseNote + id );
			return (byte)( leftBaseNote + id + padCount2 );
			
			// With rightBaseNote 1 and six pads, only columns 0..2 of each 16-wide row map to
			// notes. For example, id 17 (17 % 16 = 1) gives 23.
			case 3:

			if( rightBaseNote == 0)
				return (byte)(id + padCount2);
			else if( rightBaseNote == 1 )
			{
				if( padCount2 < 6 )
					return (byte)( leftBaseNote + id + padCount2 );
				else if( padCount2 == 6 )
				{
					switch( id%16 )
					{
						case 0:
						return (byte)( id + padCount2 );
						
						case 1:
						return (byte)( id + padCount2 );
						
						case 2:
						return (byte)( id + 6 );
					}
				}
				else if( padCount2 == 8 )
				{
					switch( id%16 )
					{
						case 0:
						return (byte)(id + 8);
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Converts a pad press into a note. In edit mode (awaitingMenuClose) presses open the pad
	 * editor instead and releases are ignored. Grids in map mode send their XML message, grid and
	 * XY notes are base note plus index, and kaoss notes (pad 3) are spread over the current
	 * scale. Any resulting note byte above 127 is dropped.
	 */
	@Override
	public synchronized void setNote( int pad, int note, int vel )
	{		
		if( awaitingMenuClose )
		{
			if( vel == 0 ) return;
			
			// In edit mode a grid not in map mode has its note converted back to the pad position
			// before the editor opens.
			if( pad < 2 && padModes[pad] != 4 )
				openPadEditor( pad, (pad == 0 ? leftLaunchPad : rightLaunchPad).findPadForNote( note, 0 ) );
			else
				openPadEditor( pad, note );
			return;
		}
		
		// Pads 0..2 share this path; a velocity of 0 turns the status into note off (0x80).
		if( pad <= 2 )
		{
			if( pad <= 1 && padModes[pad] == 4 )
			{ 
				sendPadMessage( pad, note, vel );
				return;
			}
			
			int mc = pad == 0 ? leftMidiChannel : rightMidiChannel;
			
			noteMessage[0] = (byte)(vel > 0 ? 0x90 | mc : 0x80 | mc );
			// A right grid sharing the left grid's channel in layout 2 is shifted past the left
			// grid's notes, so the two never collide.
			if( pad == 1 && layoutMode == 2 && leftMidiChannel == rightMidiChannel && rightPadLayout < 4 )
			{
				switch( rightPadLayout )
				{
					case 0:
					noteMessage[1] = (byte)(rightBaseNote + note);
					break;
					
					case 1:
					case 2:
					if( rightBaseNote > 1 ) noteMessage[1] = (byte)(rightBaseNote + note);
					else  noteMessage[1] = (byte)(leftBaseNote + note + padCount2);
					break;
					
					case 3:
					
					if( rightBaseNote == 0)
	    				noteMessage[1] = (byte)(leftBaseNote + note + padCount2);
					else if( rightBaseNote == 1 )
					{
						if( padCount2 < 6 )
		    				noteMessage[1] = (byte)(leftBaseNote + note + padCount2);
						else if( padCount2 == 6 )
						{
							// Six-pad rows use 16-note strides. Column 3 becomes control change
							// 104 + row, and unmapped columns set -1, which the range check below
							// drops. For example, note 35 (row 2, column 3) sends CC 106.
							switch( note%16 )
							{
								case 0:
								noteMessage[1] = (byte)(note + padCount2);
								break;
								
								case 1:
								noteMessage[1] = (byte)(note + padCount2);
								break;
								
								case 2:
								noteMessage[1] = (byte)(note + 6);
								break;
								
								case 3:
								noteMessage[0] = (byte)(0xB0|mc);
								noteMessage[1] = (byte)(104 + note/16);
								break;
								
								default:
	    						noteMessage[1] = -1;
							}
						}
						else if( padCount2 == 8 )
						{
							// Eight-pad rows: column 0 is a note eight higher, and column 1
							// becomes CC 104 + row. For example, note 33 sends CC 106.
							switch( note%16 )
							{
								case 0:
								noteMessage[1] = (byte)(note + 8);
								break;
								
								case 1:
								noteMessage[0] = (byte)(0xB0|mc);
								noteMessage[1] = (byte)(104 + note/16);
								break;
								
								default:
	    						noteMessage[1] = -1;
							}
						}
					}
				}
			}
			else 
			{
				noteMessage[1] = (byte)((pad == 0 ? leftBaseNote : rightBaseNote) + note);
			}
		}
		else if( pad == 3 )
		{
			// Kaoss notes use their own channel. steps is the scale length, and each full pass
			// through the scale adds an octave. For example, with a 7-step scale, index 9 gives
			// octAdjust 12 plus the interval at index 2.
			noteMessage[0] = (byte)(vel > 0 ? 0x90 | midiChannel : 0x80 | midiChannel );
			int steps = scaleIntervals.length;
			int octAdjust = note/steps*12;
			noteMessage[1] = (byte)(scaleBaseNote + octAdjust + scaleIntervals[note%steps]);
		}
		
		// A byte read unsigned above 127 covers both the -1 markers and notes that wrapped past
		// 127 when cast, so none of these reach the output.
		if( (noteMessage[1]&0xFF) > 127 )
			return;
		
		noteMessage[2] = (byte)vel;
		try
		{ sendBytes( noteMessage ); }
		catch( Exception e ) { }
	}

	@Override
	void onDeviceEvent( int resourceId, int action, int deviceId )
	{
		try
		{
			// An attached controller sees every button first; if it reports the event handled, the
			// local handling below is skipped.
			if( controller != null && controller.handleButtonEvent( resourceId, action, false, false ) ) return;
			
			if( resourceId == ViewIds.ft1 )
			{
		 		return;
			}
			else if( resourceId == ViewIds.ft2 )
			{
		 		// The command sent depends on transport state slot 3: 502 when it is positive, 503
		 		// otherwise.
		 		if( ObjectTunnel.transportStates[3] > 0 )
					bankController.sendCommand( 502, action );
				else bankController.sendCommand( 503, action );
			}
			else if( resourceId == ViewIds.ft3 )
			{
				if( !allowFeature( "Recording", action ) ) return;
				
		 		bankController.sendCommand( 504, action );
			}
			else if( resourceId == ViewIds.ft4 )
			{
		 		if( sequencerMode == 5 )
		 			bankController.sendSetlistCommand( 511, action );
    			else bankController.sendCommand( sequencerMode != 4 ? 505 : 510, action );
			}
			else if( resourceId == ViewIds.ft5 )
			{
		 		return;
			}
			else if( resourceId == ViewIds.ccm1 || resourceId == ViewIds.ccm2 || resourceId == ViewIds.ccm3 ||
					 resourceId == ViewIds.ccm4 || resourceId == ViewIds.ccm5 )
			{
				// The two left-axis mute buttons apply only when the left XY pad exists (layouts 0
				// and 3) or in the special layout. Any mute button acts on press only and does
				// nothing in a plain two-grid layout.
				if( ( resourceId == ViewIds.ccm1 || resourceId == ViewIds.ccm2 ) && layoutMode >= 1 && !isSpecialLayout && layoutMode != 3) return;
				if( action == 0 || layoutMode == 2 && !isSpecialLayout ) return;
				
				int id = 0;
				if( resourceId == ViewIds.ccm2 ) id = 1;
				else if( resourceId == ViewIds.ccm3 ) id = 2;
				else if( resourceId == ViewIds.ccm4 ) id = 3;
				else if( resourceId == ViewIds.ccm5 ) id = 4;
				
				try
				{
					padMutes[id] = !padMutes[id];
					// Before the first toggle, a still-unset mask is seeded with the same
					// per-layout defaults setupPads applied. Then only the toggled bit changes.
					if( muteMask == -1 )
					{
						switch( layoutMode )
						{
							case 0: muteMask = 0; break;
							case 1: muteMask = 3; break;
							case 3: muteMask = 3; break;
							case 4: muteMask = 3; break;
						}
					}
					
					if( padMutes[id] ) muteMask |= (1<<id);
					else muteMask &= ~(1<<id);
					// The popup's indicator positions skip slot 2: axes 0 and 1 map to 0 and 1,
					// and axes 2..4 map to 3..5. onSearchRequested uses the same mapping.
					activePopup.onPositionChanged( id+(id > 1 ? 1 : 0), padMutes[id] ? 0 : 1);
				}
				catch( Exception e ) { e.printStackTrace(); }
				
				return;
			}
			else if( resourceId == ViewIds.msa_context )
			{
				// Popup buttons below act only on press and close the popup afterwards.
				if( action == 0 ) return;
				
				showMenu();
				activePopup.dismiss();
				activePopup = null;
			}
			else if( resourceId == ViewIds.xy_oltl )
			{	
				if( action == 0 ) return;
				
				// A value of -1 toggles the left overlay between slider and XY pad, and the new
				// visibility is saved.
				setSliderState(2, -1);
				activePopup.dismiss();
				activePopup = null;
				applyImmersiveMode();
			}
			else if( resourceId == ViewIds.xy_oltr )
			{
				if( action == 0 ) return;
				
				setSliderState(3, -1);
				activePopup.dismiss();
				activePopup = null;
				applyImmersiveMode();
			}
		}
		catch( Exception e )
		{
			DeviceUtils.logIfVerbose( -1, "xy - buttonTouched: "+e.toString());
		}
	}
	
	/**
	 * Ids 768..772 (0x300..0x304) carry the kaoss settings in the same order as the page array in
	 * setupPads. Id 776 is a browse action.
	 */
	@Override
	public void onValueChanged(int id, int value)
	{
		switch( id )
		{
			// Values 302 and 303 are sent as browse commands, first with 1 and then with 0. Any
			// other value becomes a direction, -1 for 300 and +1 otherwise, and is browsed the
			// same way.
			case 776:
			try
			{
				if( value == 303 || value == 302 )
				{
					bankController.sendBrowseCommand( value, 1 );
					bankController.sendBrowseCommand( value, 0 );
				}
				else
				{
					value = value == 300 ? -1 : 1;
					   	
					ObjectTunnel.getBrowser().browse( 0, value, 1 );
					ObjectTunnel.getBrowser().browse( 0, value, 0 );
				}
			}
			catch( Exception e) { e.printStackTrace(); } 
			break;
			
			// Swapping the interval table changes the notes of every later kaoss press.
			case 768:
			kScale = value;
			scaleIntervals = getScale( value );
			break;
			
			case 769:
			scaleBaseNote = value;
			break;
			
			case 770:
			kaossPad.setNoteMode( value );
			scaleNotesMode = value == 0;
			break;
			
			case 771:
			padCountSetting = value;
			kaossPad.setPadCount( value );
			break;
			
			case 772:
			midiChannel = value;
			break;
		}
	}

	/**
	 * Maps normalised pad axes p1, p2, p3 (0..1) to control change or pitch bend. Axes 0 and 1 are
	 * the XY pads. Axis 3 drives the right-hand slots on the kaoss channel, and higher axes drive
	 * the left slots with z disabled. Negative or out-of-range values skip that axis, and an
	 * unchanged value is never resent.
	 */
	@Override
	public synchronized void setParameter( int axis, float p1, float p2, float p3 )
	{
		try
		{
			int pad = axis;
			if( axis >= 3 )
			{
				if( axis == 3 )
				{
					// Axis 3 reuses pad 1's slots 2..4 but on midiChannel, so the kaoss controls
					// share the right pad's controller numbers.
					for( int i = 0; i < 3; i++ )
						controlChangeMessages[i+2][0] = (byte)(0xB0 | midiChannel);
					pad = 1; 
				}
				else
				{
    				for( int i = 0; i < 2; i++ )
    					controlChangeMessages[i][0] = (byte)(0xB0 | midiChannel);
					pad = 0;
					p3 = -1;
				}
			}
			else
			{
				// Addition binds tighter than |, so the channel with its offset is formed first;
				// for example, channel 2 with offset 1 gives status 0xB3.
				for( int i = 0; i < 2; i++ )
					controlChangeMessages[i][0] = (byte)(0xB0 | leftMidiChannel + channelOffset);
				for( int i = 2; i < controlChangeMessages.length; i++ )
					controlChangeMessages[i][0] = (byte)(0xB0 | rightMidiChannel + channelOffset );
				
				// In edit mode a touch on an XY pad opens the editor for its overlay id (axis +
				// 2). Off the main thread the call is posted through the handler, because Android
				// views and dialogs may only be touched from the UI thread.
				if( awaitingMenuClose )
				{
					if( DeviceUtils.isMainThread() )
						openPadEditor(axis+2, -1);
					else
					{
						final int f_axis = axis;
						handler.post( new Runnable()
						{
							@Override public void run()
							{ try{ openPadEditor(f_axis+2, -1); }
							catch( Exception e ) {} }
						});
					}
					return;
				}
			}
			
			int inv = inversions[pad];	// 1 for x, 2 for y, 3 = xy

			// For pad 1 these give slots 2, 3 and 4; for pad 0 they give 0, 1 and 2, but pad 0
			// returns before z is used.
			int xIndex = pad*2, yIndex = xIndex+1, zIndex = xIndex+2;
			
			// Controller number 128 turns the x axis off entirely.
			if( controlNumbers[xIndex] != 128 )
			{
				if( p1 >= 0 && p1 <= 1 && controlNumbers[xIndex] > 128 )
				{
					pitchBendMessages[pad][0] = (byte)( ( pad == 0 ? leftMidiChannel : rightMidiChannel) + channelOffset |0xE0);
					if( padMutes[xIndex] == false )
					{
						boolean post = true;
						// v is the 14-bit pitch-bend range 0..16383. Each variant below writes
						// only the bytes it controls and clears post when they match the last-sent
						// bytes.
						int v = (int)(16383*p1);
						switch( controlNumbers[xIndex] )
						{
							// Full 14-bit bend: for example, p1 0.5 gives v 8191, LSB 127 and MSB
							// 63.
							case 129:
							if(	pitchBendMessages[pad][1] == (byte)(v & 0x007F) &&
								pitchBendMessages[pad][2] == (byte)(v >> 7)) post= false;
							else
							{
								pitchBendMessages[pad][1] = (byte)(v & 0x007F);
								pitchBendMessages[pad][2] = (byte)(v >> 7);
							}
							break;
							// Variants 130..132 keep the fine 7 bits of v but limit the coarse
							// byte to 64 ± 48, ± 32 or ± 16. For example, p1 0.75 gives a coarse
							// byte of 0.25 * 96 + 64 = 88 here.
							case 130:
							byte fine = (byte)(v & 0x007F);
							byte coarse = (byte)((p1+-0.5f)*96.0f+64);
							if(	pitchBendMessages[pad][2] == coarse &&
								pitchBendMessages[pad][1] == fine) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine;
								pitchBendMessages[pad][2] = coarse;
							}
							break;
							case 131:
							byte fine2 = (byte)(v & 0x007F);
							byte coarse2 = (byte)((p1+-0.5f)*64.0f+64);
							if(	pitchBendMessages[pad][2] == coarse2 &&
								pitchBendMessages[pad][1] == fine2) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine2;
								pitchBendMessages[pad][2] = coarse2;
							}
							break;
							case 132:
							byte fine3 = (byte)(v & 0x007F);
							byte coarse3 = (byte)((p1+-0.5f)*32.0f+64);
							if(	pitchBendMessages[pad][2] == coarse3 &&
								pitchBendMessages[pad][1] == fine3) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine3;
								pitchBendMessages[pad][2] = coarse3;
							}
							break;
							// Variants 133..136 change only the MSB (full range or centred at 64
							// with the same three spans), and 137 changes only the LSB.
							case 133:
							byte mid = (byte)(p1*127.0f);
							if(	pitchBendMessages[pad][2] == mid) post= false;
							else pitchBendMessages[pad][2] = mid;
							break;
							case 134:
							byte mid2 = (byte)((p1+-0.5f)*96.0f+64);
							if(	pitchBendMessages[pad][2] == mid2) post= false;
							else pitchBendMessages[pad][2] = mid2;
							break;
							case 135:
							byte mid3 = (byte)((p1+-0.5f)*64.0f+64);
							if(	pitchBendMessages[pad][2] == mid3) post= false;
							else pitchBendMessages[pad][2] = mid3;
							break;
							case 136:
							byte mid4 = (byte)((p1+-0.5f)*32.0f+64);
							if(	pitchBendMessages[pad][2] == mid4) post= false;
							else pitchBendMessages[pad][2] = mid4;
							break;
							case 137:
							byte mid5 = (byte)(p1*127.0f);
							if(	pitchBendMessages[pad][1] == mid5) post= false;
							else pitchBendMessages[pad][1] = mid5;
							break;
						}
						// The channel byte is refreshed, but the mute check above decides whether
						// anything is posted.
						if( post ) sendBytes( pitchBendMessages[pad] );
					}
				}
				else if( p1 >= 0 && p1 <= 1 && controlChangeMessages[xIndex][2] != ((inv&1) != 0 ? 127-(byte)(p1*127) : (byte)(p1*127)) )
				{
					// The value is stored even while muted, so the duplicate test compares against
					// the latest position. Example: p1 0.5 stores 63, or 64 when inverted.
					controlChangeMessages[xIndex][1] = (byte)controlNumbers[xIndex];
					controlChangeMessages[xIndex][2] = (byte)(p1*127);
					if( (inv&1) != 0 )
						controlChangeMessages[xIndex][2] = (byte)(127-controlChangeMessages[xIndex][2]);
					if( padMutes[xIndex] == false )
						sendBytes( controlChangeMessages[xIndex] );
					// The right pad's x value also drives the music listeners at position 3, and
					// is raised to at least 1.
					if( pad == 1 && musicListeners != null )
					{
						for( PositionListener pos : musicListeners )
							pos.setPosition( 3, Math.max(1, controlChangeMessages[xIndex][2]) );
					}
				}
			}
			
			// The y axis mirrors x, using inversion bit 1 and slot yIndex.
			if( controlNumbers[yIndex] != 128 )
			{
				if( p2 >= 0 && p2 <= 1 && controlNumbers[yIndex] > 128 )
				{
					pitchBendMessages[pad][0] = (byte)( ( pad == 0 ? leftMidiChannel : rightMidiChannel) +channelOffset |0xE0);
					if( padMutes[yIndex] == false )
					{
						boolean post = true;
						int v = (int)(16383*p2);
						switch( controlNumbers[yIndex] )
						{
							case 129:
							if(	pitchBendMessages[pad][1] == (byte)(v & 0x007F) &&
								pitchBendMessages[pad][2] == (byte)(v >> 7)) post= false;
							else
							{
								pitchBendMessages[pad][1] = (byte)(v & 0x007F);
								pitchBendMessages[pad][2] = (byte)(v >> 7);
							}
							break;
							case 130:
							byte fine = (byte)(v & 0x007F);
							byte coarse = (byte)((p2+-0.5f)*96.0f+64);
							if(	pitchBendMessages[pad][2] == coarse &&
								pitchBendMessages[pad][1] == fine) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine;
								pitchBendMessages[pad][2] = coarse;
							}
							break;
							case 131:
							byte fine2 = (byte)(v & 0x007F);
							byte coarse2 = (byte)((p2+-0.5f)*64.0f+64);
							if(	pitchBendMessages[pad][2] == coarse2 &&
								pitchBendMessages[pad][1] == fine2) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine2;
								pitchBendMessages[pad][2] = coarse2;
							}
							break;
							case 132:
							byte fine3 = (byte)(v & 0x007F);
							byte coarse3 = (byte)((p2+-0.5f)*32.0f+64);
							if(	pitchBendMessages[pad][2] == coarse3 &&
								pitchBendMessages[pad][1] == fine3) post= false;
							else
							{
								pitchBendMessages[pad][1] = fine3;
								pitchBendMessages[pad][2] = coarse3;
							}
							break;
							case 133:
							byte mid = (byte)(p2*127.0f);
							if(	pitchBendMessages[pad][2] == mid) post= false;
							else pitchBendMessages[pad][2] = mid;
							break;
							case 134:
							byte mid2 = (byte)((p2+-0.5f)*96.0f+64);
							if(	pitchBendMessages[pad][2] == mid2) post= false;
							else pitchBendMessages[pad][2] = mid2;
							break;
							case 135:
							byte mid3 = (byte)((p2+-0.5f)*64.0f+64);
							if(	pitchBendMessages[pad][2] == mid3) post= false;
							else pitchBendMessages[pad][2] = mid3;
							break;
							case 136:
							byte mid4 = (byte)((p2+-0.5f)*32.0f+64);
							if(	pitchBendMessages[pad][2] == mid4) post= false;
							else pitchBendMessages[pad][2] = mid4;
							break;
							case 137:
							byte mid5 = (byte)(p2*127.0f);
							if(	pitchBendMessages[pad][1] == mid5) post= false;
							else pitchBendMessages[pad][1] = mid5;
							break;
						}
						if( post )sendBytes( pitchBendMessages[pad] );
					}
				}
				else if( p2 >= 0 && p2 <= 1 &&controlChangeMessages[yIndex][2] != ((inv&2) != 0 ? 127-(byte)(p2*127) : (byte)(p2*127)))
				{
					controlChangeMessages[yIndex][1] = (byte)controlNumbers[yIndex];
					controlChangeMessages[yIndex][2] = (byte)(p2 * 127);
					if( (inv&2) != 0 ) controlChangeMessages[yIndex][2] = (byte)(127-controlChangeMessages[yIndex][2]);
					if( padMutes[yIndex] == false )
						sendBytes( controlChangeMessages[yIndex] );
				}
			}
			
			// The left pad and the higher axes have no z controller.
			if( pad == 0 ) return;
			
			// z is never inverted and goes out on slot 4 under controller number
			// controlNumbers[4].
			if( p3 >= 0 && p3 <= 1 && controlChangeMessages[zIndex][2] != (byte)(p3*127) )
			{
				controlChangeMessages[zIndex][1] = (byte)controlNumbers[zIndex];
				controlChangeMessages[zIndex][2] = (byte)(p3*127);
				if( padMutes[zIndex] == false )
					sendBytes( controlChangeMessages[zIndex] );
			}
		}
		catch( Exception e ) { }
	}

	
	/**
	 * Negative values request the popup unless a pinch resize is in progress. Other values store
	 * pad id's size divided by density, which setupPads multiplies back, and end size mode.
	 */
	@Override
	public void setProgram(int id, int value)
	{
		try
		{
			if( value < 0 )
			{
				if( !touchLocked ) onSearchRequested();
			}
			else
			{
				putStringPref( "xy_pad_"+id, String.valueOf( (int)(value/density) ) );
				touchLocked = false;
			}
		}
		catch( Exception e ) { e.printStackTrace(); }
	}
	
	@Override
	protected void resetXmlEditPref( boolean useSysex )
	{
		// With sysex in use the edit preference and highlights are kept.
		if( useSysex ) return;
		
		try
		{
			removePref( MIDISubActivity.modeCodes+"_xmledit" );
			leftLaunchPad.setPadValue( -1, (byte)0 );
			rightLaunchPad.setPadValue( -1, (byte)0 );
			if( sliders[2] != null )
				sliders[2].setPadValue( -1, (byte)0);
			if( sliders[3] != null )
				sliders[3].setPadValue( -1, (byte)0);
		}
		catch( Exception e ) { }
	}
	
	/**
	 * Only negative preTime acts, as a toggle. When edit mode is active it clears the edited pad's
	 * highlight, remembers the editor tab, closes the dialog and clears xy_xmledit. Otherwise it
	 * shows a hint and enters edit mode with assign target 5.
	 */
	@Override
	protected void toggleEditMode( int preTime )
	{
		if( preTime < 0 )
		{
			if( awaitingMenuClose )
			{
				try 
				{
					( padEditor.getTarget()%2 == 0 ? leftLaunchPad : rightLaunchPad).setPadValue( -1, (byte)0 );
					// Even targets belong to the left grid and odd to the right; the same target
					// indexes sliders, whose entries 2 and 3 are the overlays.
					if( sliders[padEditor.getTarget()] != null )
						sliders[padEditor.getTarget()].setPadValue( -1, (byte)0 );
					
					prefsEditor.putInt( "pe_tab", padEditor.getSelectedTab() );
					prefsEditor.commit();
					applyImmersiveMode();
				} 
				catch (Exception e1){ }
				
				awaitingMenuClose = false;
				setAssignTarget( -1 );
				
				try
				{ dialog.dismiss(); }
				catch( Exception e1 ) { }
				dialog = null;
				
				try
				{
					prefsEditor.remove( "xy_xmledit" );
					prefsEditor.commit();
				}
				catch( Exception e2 ) { }
				return;
			}
			
			// The hint counter eemx limits the hint to 12 showings. The first 8 use the long text,
			// and only counts up to 4 use the long toast duration.
			int hc = prefs.getInt("eemx", 0);
			if( preTime == -1 && hc < 12 )
			{
				if( hc < 8 )
					Toast.makeText(getActivityContext(), "Touch a control to edit its properties.\r\nUse the 'Done' button or touch the menu again to exit edit mode", hc <= 4 ? 1 : 0).show();
				else Toast.makeText(getActivityContext(), "Touch control to edit.\r\n'Done' button and menu exit edit mode.", 0).show();
				
				putPref("eemx", hc+1 );
			}
			
			setAssignTarget(5);
			awaitingMenuClose = true;
		}
	}
		
	@Override
	protected void onMidiData( int deviceIndex, int proto, byte[] data, long timestamp )
	{
		// In the free build, feature flag 0x400 drops all incoming MIDI. The first message starts
		// the demo clock and schedules message 8456 after demoTimeoutMs.
		if( ObjectTunnel.isFree )
		{
			if( ( ObjectTunnel.featureFlags&0x400 ) != 0 ) return; 
			if( ObjectTunnel.demoStartTime == 0 && !handler.hasMessages( 8456 ) )
			{
				ObjectTunnel.demoStartTime = System.currentTimeMillis();
				Message msg = Message.obtain();
				msg.what = 8456;
				handler.sendMessageDelayed( msg, demoTimeoutMs );
			}
		}
		
		// With a layout-3 left grid, consecutive 0x92 messages carry two pad values each. The
		// first 32 fill left pads 0..63. The next 4 fill column 0 of the right grid (index
		// padCount2 * k), and later ones fill column 1. For example, sysexIndex 66 writes right
		// pads padCount2 * 2 and padCount2 * 3.
		if( (layoutMode == 1 || layoutMode == 2 ) && leftPadLayout == 3 && (data[0]&0xFF) == 0x92 && sysexIndex < 64 )
		{
			leftLaunchPad.setPadValue( sysexIndex++, data[1] );
			leftLaunchPad.setPadValue( sysexIndex++, data[2] );
		}
		else if( (layoutMode == 1 || layoutMode == 2 ) && leftPadLayout == 3 && (data[0]&0xFF) == 0x92 && sysexIndex < 72 )
		{
			// The right-grid part applies only when the right grid is also layout 3 with base 1.
			if( rightPadLayout != 3 || rightBaseNote != 1 ) return;
			rightLaunchPad.setPadValue( padCount2*(sysexIndex-64), data[1] );
			rightLaunchPad.setPadValue( padCount2*(sysexIndex-64+1), data[2] );
			sysexIndex += 2;
		}
		else if( (layoutMode == 1 || layoutMode == 2 ) && leftPadLayout == 3 && (data[0]&0xFF) == 0x92 )
		{
			if( rightPadLayout != 3 || rightBaseNote != 1 ) return;
			rightLaunchPad.setPadValue( padCount2*(sysexIndex-72) + 1, data[1] );
			rightLaunchPad.setPadValue( padCount2*(sysexIndex-72+1) + 1, data[2] );
			sysexIndex += 2;
		}
		else
		{
			// Grids in map mode and slider overlays receive every message through routeIncoming,
			// before any channel filtering.
			if( layoutMode <= 2 && (leftPadLayout == 4 || rightPadLayout == 4 || sliders != null ) )  
				for( int i = 0; i < 4; i++ )
				{
					if( i == 0 && leftPadLayout != 4 ) continue;
					if( i == 1 && rightPadLayout != 4 ) continue;
					if( i >= 2 && ( sliders == null || sliders[i] == null ) ) continue;
					if( getPad(i) != null )
						routeIncoming( i, data );
				}
			
			int chan = data[0]&0x0F;
			
			// Channel messages on neither XY channel are ignored; system exclusive (0xF0) always
			// passes.
			if( (data[0]&0xFF) != 0xF0 && chan != leftMidiChannel && chan != rightMidiChannel ) return;
			
			int nB, n;
			
			switch( data[0]&0xF0 )
			{
				case 0xB0:
				// Incoming control changes move the XY pads when the number matches a slot's
				// stored controller. x is value / 127, flipped by inversion bit 0. y is 1 - value
				// / 127 unless bit 1 is set. For example, CC value 127 on x sets position 1.0.
				if( layoutMode <= 1 || layoutMode == 3 )
				{
					if( layoutMode == 0 && chan == leftMidiChannel )
					{
						if( data[1] == controlChangeMessages[0][1] )
							leftPad.setNormalizedPosition( ((inversions[0]&1) != 0 ? 1f-(float)data[2]/127f : (float)data[2]/127f), -1 );
						if( data[1] == controlChangeMessages[1][1] )
							leftPad.setNormalizedPosition( -1, ( (inversions[0]&2) != 0 ? (float)data[2]/127f : 1f-(float)data[2]/127f) );
					}
					if( chan == rightMidiChannel && data[1] == controlChangeMessages[2][1] )
					{
						rightPad.setNormalizedPosition( ((inversions[1]&1) != 0 ? 1f-(float)data[2]/127f : (float)data[2]/127f), -1 );
						if( musicListeners != null )
							for( PositionListener pos : musicListeners )
								pos.setPosition( 3, Math.max(1, data[2]) );
					}
					if( chan == rightMidiChannel && data[1] == controlChangeMessages[3][1] )
						rightPad.setNormalizedPosition( -1, ( (inversions[1]&2) != 0 ? (float)data[2]/127f : 1f-(float)data[2]/127f) );
				}
				// Controls 104..111 light the right grid's row (number - 104). Column 1 is used
				// with eight pads and column 3 with six. For example, CC 106 with eight pads
				// lights pad 8 * 2 + 1 = 17.
				if( (layoutMode == 1 || layoutMode == 2 ) && (leftPadLayout == 3 || rightPadLayout == 3) ) 
				{
					sysexIndex = 0;
					if( data[1] >= 104 && data[1] <= 111 )
					{
						if( rightPadLayout == 3 && rightBaseNote == 1 && padCount2 >= 6 )
						{
							int offset = padCount2 != 6 ? 1 : 3; 
							rightLaunchPad.setPadValue( padCount2*(data[1] - 104)+offset, data[2] );
						}
					}
					else if( data[1] >= 32 && data[1] <= 61 )
					{
						DeviceUtils.logIfVerbose( 2, "double-buffering" );
					}
				}
				break;
				
				case 0x90:	// note on
				case 0x80:	// note off
				
				if( layoutMode == 1 || layoutMode == 2 )
				{
					if( chan == leftMidiChannel )
					{
						switch( leftPadLayout )
						{
							// Layout 0 is note-per-pad from the base with rows reversed. For
							// example, padCount2 4, base 36 and note 41 give n 5, placed at (4 - 1
							// - 1) * 4 + 1 = 9. Note-off messages show as 0.
							case 0:
							if( data[1] >= leftBaseNote && data[1] < leftBaseNote + totalPads )
							{
								n = data[1] - leftBaseNote;
								n = (padCount2-1-(n/padCount2))*padCount2 + n%padCount2;
								leftLaunchPad.setPadValue( n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							}
							break;
							
							// Layout 1 gives each row an octave of 12 semitones, and only the
							// first padCount2 semitones are on the grid. For example, padCount2 4,
							// base 36 and note 50 give row 1, column 2, pad 6. Layout 2 below is
							// the same with rows flipped.
							case 1:
							if( data[1] < leftBaseNote || data[1] >= leftBaseNote + 12*padCount2 )
								break;
							
							nB = (data[1]-leftBaseNote) / 12;
							n = (data[1]-leftBaseNote) % 12;
							if( nB >= padCount2 || n >= padCount2 )
								break;
							leftLaunchPad.setPadValue( nB*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							break;
							
							case 2:
							if( data[1] < leftBaseNote || data[1] >= leftBaseNote + 12*padCount2 )
								break;
							
							nB = (data[1]-leftBaseNote) / 12;
							n = (data[1]-leftBaseNote) % 12;
							if( nB >= padCount2 || n >= padCount2 )
								break;
							leftLaunchPad.setPadValue( (padCount2-1-nB)*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							break;
							
							// Layout 3 reads the note as row * 16 + column; for example, note 35
							// is row 2, column 3, pad 2 * padCount2 + 3.
							case 3:
							sysexIndex = 0;
							nB = data[1]/16;
							
							n = data[1]%16;
							if( nB*16 + n < leftBaseNote || nB*16 + n >= leftBaseNote + padCount2*16 )
								break;
							
							// In special mode, column 8 carries the right grid's first or third
							// column, depending on whether there are eight or six pads.
							if( n == 8 && layoutMode == 2 && rightPadLayout == 3 && rightBaseNote == 1 && chan == rightMidiChannel )
							{
								if( padCount2 == 6 )
									rightLaunchPad.setPadValue( nB*padCount2+2, data[2] );
								else if( padCount2 == 8 )
									rightLaunchPad.setPadValue( nB*padCount2, data[2] );
							}
							
							// Columns past the grid width are not shown on the left grid.
							if( n >= padCount2 ) break;
							leftLaunchPad.setPadValue( nB*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							break;
						}
					}
					
					if( layoutMode == 2 && chan == rightMidiChannel )
					{
						switch( rightPadLayout )
						{
							case 0:
							if( data[1] >= rightBaseNote && data[1] < rightBaseNote + totalPads )
							{
								n = data[1] - rightBaseNote;
								n = (padCount2-1-(n/padCount2))*padCount2 + n%padCount2;
								rightLaunchPad.setPadValue( n, (data[0]&0xF0) == 0x80 ? 0 : data[2] ); 
							}
							break;
							
							case 1:
							case 2:

							// both pads on one channel: right pad notes follow the left ones
							if( leftMidiChannel == rightMidiChannel && rightBaseNote <= 1 )
							{
								// Notes whose semitone lies past the left grid's columns belong to
								// the right grid, shifted back by padCount2 columns.
								nB = (data[1]-leftBaseNote) / 12;
								n = (data[1]-leftBaseNote) % 12;
								if( n >= padCount2 )
								{
									n = n - padCount2;
									if( nB >= padCount2 || n >= padCount2 ) break;
									if( rightPadLayout == 1 )
										rightLaunchPad.setPadValue( nB*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
									else
										rightLaunchPad.setPadValue( (padCount2-1-nB)*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
								}
							}
							else
							{
								// With its own channel or base note, the right grid follows the
								// same octave-per-row rule as the left.
								if( data[1] < rightBaseNote || data[1] >= rightBaseNote + 12*padCount2 )
									break;
								
								nB = (data[1]-rightBaseNote) / 12;
								n = (data[1] - rightBaseNote) % 12;
								if( nB >= padCount2 || n >= padCount2 )
									break;
								if( rightPadLayout == 1 )
									rightLaunchPad.setPadValue( nB*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
								else
									rightLaunchPad.setPadValue( (padCount2-1-nB)*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							}
							break;
							
							// Right layout 3: base 1 with six or more pads is fed by the CC and
							// column-8 paths above, so these notes are ignored. Other non-zero
							// bases cover padCount2 rows of 16 from base * 16, and base 0 uses the
							// columns to the right of the left grid.
							case 3:
							sysexIndex = 0;
							nB = data[1]/16;
							
							n = data[1]%16;
							
							if( rightBaseNote != 0 && padCount2 >= 6 )
							{
								if( rightBaseNote == 1 )
									return;
								if( nB*16 + n >= rightBaseNote*16 && nB*16 + n < rightBaseNote*16 + padCount2*16 )
								{
									if( n > padCount2 ) return;
									rightLaunchPad.setPadValue( nB*padCount2 + n, (data[0]&0xF0) == 0x80 ? 0 : data[2] );
								}
								return;
							}
							if( n < padCount2 ) return;
							rightLaunchPad.setPadValue( nB*padCount2 + (n-padCount2), (data[0]&0xF0) == 0x80 ? 0 : data[2] );
							return;
						}
					}
				}
				break;
				
				// Pitch bend positions an XY axis only when that axis is set to full 14-bit bend
				// (129). The value is (MSB << 7 | LSB) / 16384; for example, 0x40, 0x00 gives 0.5,
				// and y is flipped.
				case 0xE0:
				if( layoutMode <= 1 || layoutMode == 3 )
				{
					if( layoutMode >= 0 && chan == rightMidiChannel )
					{
						if( controlNumbers[2] == 129 )
							rightPad.setNormalizedPosition( (float)(data[2]<<7|data[1])/16384f, -1 );
						if( controlNumbers[3] == 129 )
							rightPad.setNormalizedPosition( -1, 1f-(float)(data[2]<<7|data[1])/16384f );
					}
					else if( layoutMode == 0 && chan == leftMidiChannel )
					{
						if( controlNumbers[0] == 129 )
							leftPad.setNormalizedPosition( (float)(data[2]<<7|data[1])/16384f, -1 );
						if( controlNumbers[1] == 129 )
							leftPad.setNormalizedPosition( -1, 1f-(float)(data[2]<<7|data[1])/16384f );
					}
				}
				break;
				
				case 0xF0:
				if( layoutMode == 1 || layoutMode == 2 )
				{
					// Only system-exclusive messages of at least 13 bytes are read: byte 1 must be
					// 125, bytes 2..5 must spell tdaw, and byte 7 must be 0x42. Bytes 8 and 9 give
					// the pad coordinates.
					if( data.length < 13 || (data[1]&0xFF) != 125 || !new String( data, 2, 4 ).equals( "tdaw" ) ||
						data[7] != 0x42 ) break;
					
					int x0 = data[8]&0xFF;
					int y0 = data[9]&0xFF;
					
					String title = "";
					int chr = 0;
					// Byte 10 gives the title length; 0 means the rest of the message minus 12
					// bytes. The title starts at byte 11.
					if( data[10] == 0 ) chr = data.length-12;
					else chr = data[10]&0xFF;
					title = new String( data, 11, chr );
					// A y below padCount2 addresses the left grid, and higher values address the
					// right grid in layout 2. For example, padCount2 8, x 2 and y 10 give right
					// pad 18.
					if( y0 < padCount2 )
					{
						if( x0*padCount2+y0 < Math.pow(padCount2,2) )
							leftLaunchPad.setPadTitle( x0*padCount2+y0, title );
					}
					else if( layoutMode == 2 )
					{
						rightLaunchPad.setPadTitle( x0*padCount2+(y0-padCount2), title );
					}
				}
			}
		}
    }
	
	/**
	 * Ensures the xy-pads element exists in the layout document, then creates a child of the given
	 * name with that id.
	 */
	private Node findXmlNode( String path, int id )
	{
		return MidiMapIO.createChildWithId( (Node)MidiMapIO.getOrCreateChild( ObjectTunnel.getMapStore().layoutDocument.getDocumentElement(), "xy-pads", -1,  true ), path, id );
	}
	
	/**
	 * Loads the XML map for one pad id: 0 and 1 are the grids, and 2 and 3 are the slider overlays
	 * over the XY pads. A negative id loads both sides, taking the grid when it is shown and
	 * otherwise the overlay. If defaults had to be created or relabelled, the layout document is
	 * exported afterwards.
	 */
	@Override
	protected void loadPadMap( int id, boolean xmlEdit, int padCount )
	{
		if( id < 0 )
		{		
			if( leftLaunchPad.isShown() )
				loadPadMap( 0, xmlEdit, padCount );
			else if( sliders[2] != null )
				loadPadMap( 2, xmlEdit, padCount );
			
			if( rightLaunchPad.isShown() )
				loadPadMap( 1, xmlEdit, padCount );
			else if( sliders[3] != null )
				loadPadMap( 3, xmlEdit, padCount );
			
			return;
		}
		
		boolean defaultLayout = false;
		
		try
	    {
			String fileName = prefs.getString( "midi_map", "default.xml" );
			PadStore pad = getPad( id );
			NodeList layouts; 
	
			if( id < 2 )
			{ 
				// A positive padCount overrides the grid size before the layout is looked up.
				if( padCount > 0 )
					padCount2 = padCount;
				
			    // Toggle masks are rebuilt from the XML below, so they start empty.
			    if( id == 0 )
			    	toggledMaskL = 0;
			    else toggledMaskR = 0;
			    
				// A map file without grid entries gets empty left and right launchpad nodes plus
				// the default nodes, and is marked for export.
				layouts = 	ObjectTunnel.getMapStore().findNodes( fileName, "xy-pads/launchpad", xmlEdit );
				if( layouts == null || layouts.getLength() == 0 )
				{
					findXmlNode( "launchpad", 0);
					findXmlNode( "launchpad", 1);
					layouts = ObjectTunnel.getMapStore().loadDefaultNodes( fileName, "xy-pads/launchpad" );
					defaultLayout = true;
				}
				ObjectTunnel.launchpadLayouts = layouts;
				
				// Converts the grid size to a layout id like padCountToLayoutId, except that
				// unknown sizes give 5 here rather than 3. For example, six pads give 4.
				int sysexID = padCount2 == 6 ? 4 : padCount2 == 4 ? 3 : padCount2 == 3 ? 2 : padCount2 == 2 ? 1 : padCount2 == 1 ? 0 : 5;
				Element padLayout = null;
				
				// In edit mode an exact layout id is wanted. A layout two ids lower is reused, and
				// relabelled, only if it holds exactly padCount2 squared pads; otherwise a new
				// node is built.
				if( xmlEdit )
				{
    				padLayout = MidiMapIO.findChildById( layouts.item( id ), "notelayout", sysexID );
    
    				if( padLayout == null )
    				{
    					if( sysexID >= 2 )
    					{
    						try
    						{
	    						padLayout = MidiMapIO.findChildById( layouts.item( id ), "notelayout", sysexID - 2);
	    						if( padLayout != null && padLayout.getElementsByTagName("pad").getLength() == padCount2*padCount2 )
	    						{
	    							DeviceUtils.logIfVerbose( 2, "found matching layout with lower ID "+padLayout.getAttribute("id") );
	    							padLayout.setAttribute( "id", String.valueOf( sysexID ) );
	    						}
	    						else
	    							padLayout = null;
    						}
    						catch( Exception e ) { padLayout = null; }
    					}
    					
    					if( padLayout == null )
    						padLayout = createLaunchpadNode( ObjectTunnel.getMapStore().layoutDocument, id, padCount2 );
    					defaultLayout = true;
    				}
				}
				else 
				{
					// search the next bigger layout first, then the smaller ones
					int layoutID = sysexID;
					try
					{
						// The first loop climbs to id 5. If nothing is found, the second loop
						// scans from 6 back down to 0. The pad-count check only relabels a
						// matching layout; the first layout found is used either way. Example: id
						// 3 missing and id 4 present selects 4, and padCount2 then becomes 6.
						while( padLayout == null && layoutID <= 5 )
						{
							padLayout = MidiMapIO.findChildById( layouts.item( id ), "notelayout", layoutID );
							if( padLayout == null ) layoutID++;
						}
						while( padLayout == null && layoutID >= 0 )
						{
							padLayout = MidiMapIO.findChildById( layouts.item( id ), "notelayout", layoutID );
							if( padLayout == null )
							{
								layoutID--;
								continue;
							}
							if( padLayout.getElementsByTagName("pad").getLength() == padCount2*padCount2 )
							{
								DeviceUtils.logIfVerbose( 2, "found matching layout with lower ID "+layoutID );
								padLayout.setAttribute( "id", String.valueOf( sysexID ) );
								defaultLayout = true;
							}
						}
					}
					catch( Exception e ) { }
					// When no layout exists, layoutID ends at -1, and the null check below returns
					// before it is used as an index.
					sysexID = layoutID;
				}
				
				if( padLayout == null )
				{
					DeviceUtils.logIfVerbose( -1, "oops, no pad layout" );
					return;
				}
				
				// Colour codes are built once, on the first grid load.
				if( colorCodes == null )
					setupColorCodes( new LaunchPad[]{leftLaunchPad, rightLaunchPad} );
				
				pad.loadPad( padLayout, false );
				
				// The grid size follows the layout actually found, so both grids are resized
				// together.
				if( padCount2 != padCounts[sysexID] )
			    {
		    		padCount2 = padCounts[sysexID];
		    		leftLaunchPad.setNumPads( padCount2 );
		    		rightLaunchPad.setNumPads( padCount2 );
			    }
				
				NodeList pads = padLayout.getElementsByTagName("pad");
				// Each pad id gets one message per grid cell, reallocated whenever the grid size
				// changes.
				if( padMessages == null )
					padMessages = new byte[4][][];
				if( padMessages[id] == null || padMessages[id].length != padCount2*padCount2 )
					padMessages[id] = new byte[padCount2*padCount2][];
				
				DeviceUtils.logIfVerbose( 2, id+" using pad-mapping w/ id "+sysexID +", length: "+pads.getLength());
				
				// i is the position among the pad elements, but j, taken from the id attribute, is
				// the cell that receives the message, title and colours.
				for( int i = 0; i < Math.max( padCount2*padCount2, pads.getLength()); i++ )
				{
					if( i > pads.getLength()-1 ) break;
					
					Element pad2 = (Element)pads.item(i);
					int j = Integer.parseInt(pad2.getAttribute("id"));
					
					try
					{
						padMessages[id][j] = DeviceUtils.parseBytes( MidiMapIO.getText( pad2, "midi" ));
						// Grouped pads whose midi attribute equals one of these three exact
						// strings set bit i in the side's toggle mask.
						if( pad2.hasAttribute( "grp" ) || ((Element)pad2.getParentNode()).hasAttribute( "grp" ) )
						{
							if( pad2.getAttribute("midi").equalsIgnoreCase( "0xFF,0x"+DeviceUtils.toShortHex( 0x21 )+",0x30" ) ||
								pad2.getAttribute("midi").equalsIgnoreCase( "0xFF,0x"+DeviceUtils.toShortHex( 0x22 )+",0x0" ) ||
								pad2.getAttribute("midi").equalsIgnoreCase( "0xFF,0x"+DeviceUtils.toShortHex( 0x22 )+",0x00" ) )
							{
								if( id == 0 )
									toggledMaskL |= (1L<<i);
								else toggledMaskR |= (1L<<i);
							}
						}
						
						if( !pad2.hasAttribute( "title" ) ) ((LaunchPad)getPad(id)).setPadTitle( j, null );
						else ((LaunchPad)getPad(id)).setPadTitle( j, pad2.getAttribute("title"));
						// The layout's colour is the default, and a pad's own colour replaces it.
						// Each component is parsed as hex after its x, and components without 0x
						// are left unchanged. With no colour at all, all three components become
						// 0.
						String[] rgb = null;
						if( ((Element)pad2.getParentNode()).hasAttribute( "color" ) )
							rgb = ((Element)pad2.getParentNode()).getAttribute( "color" ).split(",");
						
						if( pad2.hasAttribute( "color" ) )
							rgb = pad2.getAttribute( "color" ).split(",");
						
						if( rgb == null || rgb.length <= 0 )
							for( int k = 0; k < 3; k++ )
								((LaunchPad)getPad(id)).setPadColor( k, j, 0 );
						else
						{
							if( rgb.length > 0 && rgb[0].indexOf("0x") != -1 )
								((LaunchPad)getPad(id)).setPadColor( 0, j, (int)Long.parseLong(rgb[0].substring(rgb[0].indexOf("x")+1), 16) );

							if( rgb.length > 1 && rgb[1].indexOf("0x") != -1 )
								((LaunchPad)getPad(id)).setPadColor( 1, j, (int) Long.parseLong(rgb[1].substring(rgb[1].indexOf("x")+1),16) );

							if( rgb.length > 2 && rgb[2].indexOf("0x") != -1 )
								((LaunchPad)getPad(id)).setPadColor( 2, j, (int) Long.parseLong(rgb[2].substring(rgb[2].indexOf("x")+1),16) );
						}
						
						// The colour index comes from the layout's vc or colorcode attribute,
						// numeric or by name. The pad's own attribute overrides it, and -1 stays
						// when neither resolves.
						int fallback = MidiMapIO.getIntAttributeWithFallback( (Element)pad2.getParentNode(), "vc", "colorcode", -1 );
						if( fallback < 0 ) fallback = indexOfColorCode( ((Element)pad2.getParentNode()).getAttribute("vc") );
						fallback = MidiMapIO.getIntAttributeWithFallback( pad2, "vc", "colorcode", fallback );
						if( fallback < 0 ) fallback = indexOfColorCode( pad2.getAttribute("vc") );
						
						((LaunchPad)getPad(id)).setColorIndex( j, fallback );
						
						if( pad2.hasAttribute( "grp" ) )
							((LaunchPad)getPad(id)).setPadGroup( j, Integer.parseInt( pad2.getAttribute( "grp" )) );
						else ((LaunchPad)getPad(id)).setPadGroup( j, 0 );
						if( pad2.hasAttribute( "mode" ) )
							((LaunchPad)getPad(id)).setToggleMode( j, Integer.parseInt( pad2.getAttribute( "mode" )) );
						else ((LaunchPad)getPad(id)).setToggleMode( j, 0 );
						// Messages starting with 0xFF followed by 0x21 or 0x22 force toggle mode
						// 2, overriding the mode attribute.
						if( padMessages[id][j] != null && (
							(padMessages[id][j][0]&0xFF) == 0xFF && (padMessages[id][j][1] == 0x21 || padMessages[id][j][1] == 0x22 ) ) )
							((LaunchPad)getPad(id)).setToggleMode( j, 2 );

						if( pad2.hasAttribute( "tf" ) )
							((LaunchPad)getPad(id)).setTextStyle( j, Integer.parseInt( pad2.getAttribute( "tf" )) );
						else ((LaunchPad)getPad(id)).setTextStyle( j, 0 );
					}
					catch( Exception e )
					{
						e.printStackTrace();
						// After a pad fails to parse, the loop stops only when that pad's id lies
						// outside the grid.
						if( j >= padCount2 * padCount2 ) break;
					}
				}
			}
			else 
			{
				Element midiMap;
				try
				{
					layouts = ObjectTunnel.getMapStore().loadDefaultNodes( fileName, "xy-pads/xy-pad" );
					Element transportMap = null;
					for( int i = 0; i < layouts.getLength(); i++ )
						if( Integer.parseInt(((Element)layouts.item(i)).getAttribute("id")) == id-2 )
							transportMap = (Element)layouts.item(i);
					if( transportMap != null )					
						midiMap = MidiMapIO.getOrCreateChild( transportMap, "controller", -1, false );
					else midiMap = null;
				}
				catch( Exception e1 )
				{
					midiMap = xmlEdit ? createControllerNode( ObjectTunnel.getMapStore().layoutDocument, id-2, 0 ) : null;
				}
				
				if( midiMap == null && xmlEdit )
					midiMap = createControllerNode( ObjectTunnel.getMapStore().layoutDocument, id-2, 0 );
				
				// An overlay is active when its controller has controls, or in edit mode, unless
				// it is marked active="false".
				boolean activation = ( ( midiMap != null && midiMap.getElementsByTagName("control").getLength() != 0 ) || xmlEdit ) &&
						( !midiMap.hasAttribute("active") || !midiMap.getAttribute("active").equalsIgnoreCase("false") );
				
				if( activation )
				{
					pad.loadPad( midiMap, false );
					
					if( sliders == null ) sliders = new MultiSlider[4];
					if( sliders[id] == null )
						createSlider( id );
						
	        		sliders[id].loadPad( midiMap, false );
	        		if( padMessages == null ) padMessages = new byte[4][][];
	        		// The slider builds its own message table. A timecode generator is created
	        		// once if any mapping passes isCcThreeMessage.
	        		padMessages[id] = sliders[id].buildMappings( id, this );
	        		
	        		for( int i = 0; i < padMessages[id].length; i++ )
	        			if( isCcThreeMessage( padMessages[id][i] ) &&
	        				midiTimecode == null )
	        				midiTimecode = new MidiTimecode( handler );
	        		
	        		boolean empty = sliders[id].getXMLNode().getElementsByTagName("control").getLength() == 0;
	        		boolean inactive = sliders[id].getXMLNode().getAttribute( "active" ).equalsIgnoreCase("false");
	        		
	        		// The overlay starts visible only when it has controls and is not inactive;
	        		// this initial state is not saved.
	        		applySliderState( id, !empty && !inactive ? 1 : 0, false );
					
					defaultLayout = false;
				}
				else
				{
					( id == 2 ? leftPad : rightPad ).setVisibility( View.VISIBLE );
					
					// An inactive overlay brings the XY pad back and removes the slider view. The
					// method returns early, so the preference flags below are not applied.
					if( sliders != null )
					{
						if( sliders[id] != null )
						{
							try
							{ ((ViewGroup)sliders[id].getParent()).removeView( sliders[id] ); }
							catch( Exception e ) { }
						}
						sliders[id] = null;
					}
					( id == 2 ? leftPad : rightPad ).invalidate();
					return;
				}
			}
			
	    	// The last argument is true when the current millisecond count ends in 0 or 1, so
	    	// about two of every ten exports pass it.
	    	if( defaultLayout ) MidiMapIO.exportDocumentWithNotice( this, ObjectTunnel.getMapStore().layoutDocument, getExternalFilesDir( null )+"/midi_maps/"+fileName, (System.currentTimeMillis()%10) <= 1 );
			
			// The low 16 bits of xy_epp_N are the pad's preference flags. Bit 16 (0x10000) records
			// a hidden overlay and hides it again here.
			getPad(id).setPreferenceFlags( prefs.getInt("xy_epp_"+id, 0)&0x0000FFFF );
			
			if( id > 1 && (prefs.getInt("xy_epp_"+id, 0)&0x00010000) != 0 )
				setSliderState( id, 0 );
	    } 
		
		catch (SAXParseException e) 
		{ 			
			// Cuts the parser message after its first ": " and before "in java". The dialog can
			// open the XML editor at the error.
			String excMsg = e.toString();
			excMsg = excMsg.substring(excMsg.indexOf(":")+2);
			if( excMsg.indexOf("in java") != -1 )
				excMsg = excMsg.substring(0,excMsg.indexOf("in java"));
			DeviceUtils.showConfigurableDialog( context, "Invalid XML!", excMsg, new EditorLauncher( this, excMsg ), "Show XML", "Cancel");
		}
		catch (Exception e) 
		{ e.printStackTrace(); }
	}
	
	@Override
    protected void loadRecordIcon()
    {
		super.loadRecordIcon();
    }
	
	/**
	 * Reapplies the current skin to every existing slider overlay; a failure on one slider does
	 * not stop the others.
	 */
	@Override
	protected void onSkinApplied()
	{
		if( sliders == null ) return;
		
		for( int i = 0; i < sliders.length; i++ )
		{
			try
			{
				if( sliders[i] != null )
					sliders[i].setSkin( ObjectTunnel.getSkin() );
			}
			catch( Exception e ) {}
		}
	}
	
	@Override
    public void onCreate(Bundle icicle) 
	{
	   	// mode and xmlKeyPrefix are set before super.onCreate runs.
	   	mode = 4;
	   	xmlKeyPrefix = "xy";
	   	super.onCreate(icicle);
	   	requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( LayoutIds.xypad );
        applySkin( ObjectTunnel.getSkin() );
        
        int w = 0, h = 0;
        
        w = screenWidth;
        h = screenHeight;
        
        try
        {
	        getIntent().getExtras();
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
      
    	LinearLayout llt = (LinearLayout)findViewById(ViewIds.top);
    	
    	// Collects the ids of every XY pad and grid under the top layout, which findViewAt
    	// hit-tests in this order.
    	xyPadIds = DeviceUtils.getChildIdsByClass( (ViewGroup)findViewById(ViewIds.top), "de.rennotro.android.widget.music.XYPad" );
    	launchPadIds = DeviceUtils.getChildIdsByClass( (ViewGroup)findViewById(ViewIds.top), "de.rennotro.android.widget.music.LaunchPad" );
    	// The toolbar ids that findToolbarViewAt searches in the popup, in search order.
    	buttonIds = new int[] { ViewIds.ft1, ViewIds.ft2, ViewIds.ft3, ViewIds.ft4, ViewIds.ft5, 
    					ViewIds.ccm1, ViewIds.ccm2, ViewIds.ccm3, ViewIds.ccm4, ViewIds.ccm5, ViewIds.xy_oltl, ViewIds.xy_oltr };   
    	
    	Resources res = getResources();
    	context  = this;
    	// Converts the corner margin to pixels once; calling onCreate again would scale it twice.
    	edgeMargin *= density;
    	
    	loadRecordIcon();
    	
	    try 
	    {
	    	registerForContextMenu ( llt );
		} 
    	catch (Exception e) 
    	{ e.printStackTrace(); }
	    
    	try
    	{
    		// Loads a stored kaoss scale early, so kaoss notes use it even before setupPads
    		// replays the kaoss settings.
    		if( prefs.getInt("K_SCALE", 0) > 0 )
    			scaleIntervals = getScale(prefs.getInt("K_SCALE", 0));
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Closes any open popup before the window goes away.
			if( activePopup != null )
			{
				activePopup.dismiss();
				activePopup = null;
			}
		}
		catch( Exception e ) {}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int i, KeyEvent e )
	{
		// Held keys repeating more than once go straight to the default handling.
		if( e.getRepeatCount() > 1 ) return super.onKeyDown( i, e );
		
		PadStore focus = null;
		if( i == KeyEvent.KEYCODE_E )
		{
			if( !e.isCtrlPressed() ) return super.onKeyDown( i, e );
			
			// Ctrl+E picks the first editable control from id 3 down to 0, skipping XY pads, empty
			// sliders and hidden grids.
			for( int j = 3; j >= 0; j-- )
			{
				focus = getPad(j);
				if( focus == null ) continue;
				else if( focus instanceof XYPad ) continue;
				else if( focus instanceof MultiSlider && ((MultiSlider)focus).getSliderCount() == 0 )
					continue;
				else if( focus instanceof LaunchPad && ((LaunchPad)focus).isShown() == false )
					continue;
				else break;
			}
			
			if( focus == null ) return super.onKeyDown(i, e);
			
			// Without Shift the pad editor opens, when no key group is active, and the key is
			// consumed. With Shift the XML editor opens and the key still reaches the superclass.
			if( !e.isShiftPressed() )
			{
				if( activeKeyGroup == -1 ) 
				{
					toggleEditMode( -2 );
					openPadEditor( focus.getPadID(), 0 );
				}
				return true;
			}
			
			openXmlEditor( focus );
		}
		return super.onKeyDown(i, e);
	}
	
	@Override
	protected void openXmlEditor( PadStore control )
	{
		try
		{
			Intent intent = new Intent( getActivityContext(), XMLEditor.class );
			// The path array gives the xy-pads root, -1, the parent's name and id, and the node's
			// name and id. Result code 16448 identifies the reply.
			intent.putExtra( "pn", new String[]{ "xy-pads", "-1", control.getXMLNode().getParentNode().getNodeName(),
					((Element)control.getXMLNode().getParentNode()).getAttribute("id"), control.getXMLNode().getNodeName(),
					control.getXMLNode().getAttribute("id") } );
			startActivityForResult( intent, 16448 );
		}
		catch( Exception e ) {}
	}
	
	@Override
	protected PadStore getPad( int padID )
	{
		// Ids 2 and 3 return the slider overlay when one exists, and otherwise the XY pad beneath
		// it.
		if( padID == 0 )
			return (PadStore)leftLaunchPad;
		else if( padID == 1 )
			return (PadStore)rightLaunchPad;
		else if( padID == 2 )
			return sliders != null && sliders[2] != null ? (PadStore)sliders[2] : (PadStore)leftPad;
		else if( padID == 3 )
		{
			return sliders != null && sliders[3] != null ? (PadStore)sliders[3] : (PadStore)rightPad;
		}
		return null;
	}
	
	/**
	 * Inflates a slider into the XY pad's container. The new slider is taken as the container's
	 * fourth child (index 3), so the container must already hold three children.
	 */
	protected PadStore createSlider( int sliderID )
	{
		ViewGroup padGroup = (ViewGroup)(sliderID == 2 ? leftPad : rightPad).getParent();
		((LayoutInflater) getActivityContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( LayoutIds.multislider, padGroup );
		sliders[sliderID] = (MultiSlider)padGroup.getChildAt(3);
		sliders[sliderID].setSkin( ObjectTunnel.getSkin() );
		return (PadStore)sliders[sliderID];
	}
	
	@Override
	protected void handlePadAction( int id )
	{
		if( sliders == null ) return;
		
		// Odd ids toggle the left overlay and even ids the right, only when the slider has
		// controls. The XY pad always takes the opposite visibility.
		if( id%2 == 1 && sliders[2] != null )
		{
			if( sliders[2].getCount() > 0 )
			{
				sliders[2].setVisibility( sliders[2].getVisibility() == View.GONE ? View.VISIBLE : View.GONE );	
				leftPad.setVisibility( sliders[2].getVisibility() == View.GONE ? View.VISIBLE : View.GONE );
			}
		}
		
		if( id%2 == 0 && sliders[3] != null )
		{
			if( sliders[3].getCount() > 0 )
			{
				sliders[3].setVisibility( sliders[3].getVisibility() == View.GONE ? View.VISIBLE : View.GONE );	
				rightPad.setVisibility( sliders[3].getVisibility() == View.GONE ? View.VISIBLE : View.GONE );
			}
		}
	}
	
	@Override
	protected void onEditPrepare( int id )
	{
		try
		{
			if( id < 2 )
			{
				// Switching a grid to map mode happens once. The old layout is kept in
				// savedPadLayouts, which createLaunchpadNode uses for default notes.
				if( padModes[id] == 4 ) return;
				padModes[id] = 4;
				
				if( id == 0 ) 
				{
					savedPadLayouts[0] = leftPadLayout;
					leftPadLayout = 4;
					leftLaunchPad.setPadLayout( leftPadLayout );
					prefsEditor.putString( "lp1_padlayout", String.valueOf( leftPadLayout ) );
				}
				else if( id == 1 ) 
				{
					savedPadLayouts[1] = rightPadLayout;
					rightPadLayout = 4;
					rightLaunchPad.setPadLayout( rightPadLayout );
					prefsEditor.putString( "lp2_padlayout", String.valueOf( rightPadLayout ) );
				}
				
				// The layout change takes effect only through a full setupPads, which then loads
				// the pad map.
				setupPads();
			}
			else
			{
				// For overlays the enabling preference is committed first, so setupPads keeps
				// loading the overlay later. An overlay that already exists is not reloaded.
				if( id == 2 )
					prefsEditor.putBoolean("xy_overlay_0", true );
				else if( id == 3 )
					prefsEditor.putBoolean("xy_overlay_1", true );
				prefsEditor.commit();

				if( sliders == null || sliders[id] == null )
					reloadPad( id, true );
				return;
			}
		}
		catch( Exception e ) { }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// Stops incoming MIDI delivery while paused; a failure is ignored, so the saves below
			// still run.
			ccInput.removeListener( midiListener );
		}
		catch( Exception e ) { }
		
		try
		{
			boolean gridShown = prefs.getBoolean( "xy_grid", false );	
			SharedPreferences.Editor ed = prefs.edit();
			
			ed.putInt( "xy_ll", layoutMode );
			
			// Only layout 4 (or higher) saves the kaoss K_ settings. The others save the pad state
			// string, which restorePadStates reads back.
			if( layoutMode > 2 && layoutMode != 3 )
			{
				ed.putInt("K_SCALE", kScale );
				ed.putInt("K_BASENOTE", scaleBaseNote );
				ed.putInt("K_NOTES", scaleNotesMode ? 0 : 1 );
				ed.putInt("K_PAD_COUNT", padCountSetting );
				ed.putInt("K_MIDI_CHANNEL", midiChannel );
			}
			else ed.putString( "padStates", buildPadStates() );
			// An unset mask is never written, so defaults are recomputed next time.
			if( muteMask != -1 )
				ed.putInt( "ccMuteMask", muteMask );
			if( gridShown )
			{
				int[] grid = rightPad.getGrid();
				ed.putInt( "xy_gridX_1", grid[0] );
				ed.putInt( "xy_gridY_1", grid[1] );
				grid = leftPad.getGrid();
				ed.putInt( "xy_gridX_0", grid[0] );
				ed.putInt( "xy_gridY_0", grid[1] );
			}
			
			ed.putLong( "xy_toggled_l", leftLaunchPad.getToggled() );
			ed.putLong( "xy_toggled_r", rightLaunchPad.getToggled() );
			
			// Writes each pad's preference flags. Overlays add bit 16 when hidden and save their
			// values, and overlays with an empty XML node are skipped.
			for( int i = 0; i < 4; i++ )
			{
				try
				{
		    		int epp = getPad(i).getPreferenceFlags();
    				if( i > 1 && sliders != null && sliders[i] != null )
    				{
    					if( !getPad( i ).getXMLNode().hasChildNodes() )
    						continue;
    					
    					epp |= sliders[i].getVisibility() == View.GONE ? 0x00010000 : 0;
    					sliders[i].saveValues();
    				}
	    			ed.putInt( "xy_epp_"+i, epp );
				}
				catch( Exception e ) {}
			}
			
			// xy_xmledit survives only while edit mode is on, so onResume can reopen the editor.
			if( !awaitingMenuClose ) ed.remove( "xy_xmledit" );
			
			ed.commit();
			
			saveTouchThresholds();
		} 
		catch (Exception e) 
		{ e.printStackTrace(); }
	}
	
	@Override
	protected void onResume()
    {
        super.onResume();
        
        try  
        {
        	// Reads every setting in dependency order: channels and controller numbers into the
        	// message buffers, then grid size and base notes, then setupPads. Sensors, grid
        	// display, toggles and the pending editor come after that.
        	if( prefs == null )
        		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
        	
        	sequencerMode = Integer.valueOf(prefs.getString("sequencer", "0"));
        	
    		// Preference 1 locks portrait, and 2 locks landscape.
    		int orient = Integer.valueOf(prefs.getString( "or_lock", "0" ));

    		if( orient == 1 )
    		{
    			portraitLocked = true;
    			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    		}
    		else if( orient == 2 )
    		{
    			portraitLocked = false;
    			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    		}
    		
        	// Channel numbers go straight into the low nibble of each status byte, so they must
        	// stay within 0..15.
        	leftMidiChannel = Integer.valueOf(prefs.getString("xy_midi_channel", "0"));
        	rightMidiChannel = Integer.valueOf(prefs.getString("xy_midi_channel_r", "0"));
        	for( int i = 0; i < 2; i++ )
        		controlChangeMessages[i][0] = (byte)(0xB0 | leftMidiChannel);
        	for( int i = 2; i < controlChangeMessages.length; i++ )
            	controlChangeMessages[i][0] = (byte)(0xB0 | rightMidiChannel);
            pitchBendMessages[0][0] = (byte)(0xE0 | leftMidiChannel );
            pitchBendMessages[1][0] = (byte)(0xE0 | rightMidiChannel );
            
            int tps = prefs.getInt("xy_tps", 100);
            int vel = Integer.valueOf(prefs.getString("xy_velocity", "0"));
            
            ((LaunchPad)findViewById(ViewIds.launchpad_left)).setVelocityMode(vel, tps);
            ((LaunchPad)findViewById(ViewIds.launchpad_right)).setVelocityMode(vel, tps); 
            ((LaunchPad)findViewById(ViewIds.launchpad_left)).setShowNoteNames(prefs.getBoolean( "lp_showNoteNames", false ) );
            ((LaunchPad)findViewById(ViewIds.launchpad_right)).setShowNoteNames(prefs.getBoolean( "lp_showNoteNames", false ) );
            ((KaossControls)findViewById(ViewIds.kaosscontrols)).setShowNoteNames(prefs.getBoolean( "lp_showNoteNames", false ) );
            ((KaossControls)findViewById(ViewIds.kaosscontrols)).setVelocityMode(Integer.valueOf(prefs.getString("xy_velocity", "0")), tps );
            ((KaossPad)findViewById(ViewIds.kaosspad)).setVelocityMode(vel);
            
            // xy_ctrlN wins over kb_ctrlN when present. A value that does not parse falls back to
            // 127.
            try 
            {
            	if( !prefs.contains( "xy_ctrl1" ) )
            		controlNumbers[0] = Integer.parseInt(prefs.getString("kb_ctrl1", "7"));
            	else controlNumbers[0] = Integer.parseInt(prefs.getString("xy_ctrl1", "7"));
			} 
            catch ( NumberFormatException e ) { controlNumbers[0] = 127; }
            try 
            {
            	if( !prefs.contains( "xy_ctrl2" ) )
            		controlNumbers[1] = Integer.parseInt(prefs.getString("kb_ctrl2", "2"));
            	else controlNumbers[1] = Integer.parseInt(prefs.getString("xy_ctrl2", "2"));
			} 
            catch ( NumberFormatException e ) { controlNumbers[1] = 127; }
            try 
            {
            	if( !prefs.contains( "xy_ctrl3" ) )
            		controlNumbers[2] = Integer.parseInt(prefs.getString("kb_ctrl3", "71"));
            	else controlNumbers[2] = Integer.parseInt(prefs.getString("xy_ctrl3", "71"));
			} 
            catch ( NumberFormatException e ) { controlNumbers[2] = 127; }
            try 
            {
            	if( !prefs.contains( "xy_ctrl4" ) )
            		controlNumbers[3] = Integer.parseInt(prefs.getString("kb_ctrl4", "74"));
            	else controlNumbers[3] = Integer.parseInt(prefs.getString("xy_ctrl4", "74"));
			} 
            catch ( NumberFormatException e ) { controlNumbers[3] = 127; }
            try 
            {
				if( !prefs.contains( "xy_ctrl5" ) )
					controlNumbers[4] = Integer.parseInt(prefs.getString("kb_ctrl5", "75"));
				else controlNumbers[4] = Integer.parseInt(prefs.getString("xy_ctrl5", "75"));
			} 
            catch ( NumberFormatException e ) { controlNumbers[4] = 127; }
           
            
            // Copies the controller numbers into the buffers; onMidiData matches incoming control
            // changes against these copies.
            for(int i = 0; i < 5; i++ ) controlChangeMessages[i][1] = (byte)controlNumbers[i];
            
            layoutMode = Integer.valueOf(prefs.getString("kb_xylayout", "1"));
            int pl = Integer.valueOf(prefs.getInt("xy_ll", layoutMode));
        
            // lp_numpads is an index into padCounts. The default index is 3 (4 pads) when either
            // screen side exceeds 1000 px, otherwise 2 (3 pads).
            padCount2 = padCounts[Integer.valueOf(prefs.getString("lp_numpads", screenWidth > 1000 || screenHeight > 1000 ? "3" : "2"))];
            totalPads = (int)Math.pow(padCount2,2);
            
            leftPadLayout = Integer.valueOf(prefs.getString("lp1_padlayout", "0" ));
            rightPadLayout = Integer.valueOf(prefs.getString("lp2_padlayout", "0" ));
            // The default left base depends on size: 36 below six pads, 24 for six, 0 for eight.
            // The right grid defaults to follow it, for example 36 + 16 = 52 with four pads.
            leftBaseNote = Integer.valueOf(prefs.getString("lp1_basenote", padCount2 < 6 ? "36" : padCount2 == 6 ? "24" : "0" ));
            rightBaseNote = Integer.valueOf(prefs.getString("lp2_basenote", String.valueOf(leftBaseNote + padCount2*padCount2) ));
            muteMask = prefs.getInt( "ccMuteMask", -1 );
            // The default aftertouch mode 4 disables setControl's output.
            aftertouchMode = Integer.valueOf(prefs.getString("xy_at", "4"));
            inversions[0] = Integer.valueOf(prefs.getString("xy1_inversion", "0" ));
            inversions[1] = Integer.valueOf(prefs.getString("xy2_inversion", "0" ));
            assignMode = prefs.getBoolean("xy_asn", false);
            
            setupPads();
            
            // Velocity modes from 3 up attach the visible grids or the kaoss pad as music
            // listeners.
            if( vel >= 3 )
            	try 
            	{
            		if( layoutMode == 1 || layoutMode == 2 )
            			addMusicListener(vel, (PositionListener)leftLaunchPad );
            		if( layoutMode == 2)
            			addMusicListener(vel, (PositionListener)rightLaunchPad );
            		else if( layoutMode == 4 )
            			addMusicListener(vel, (PositionListener)kaossPad );
				} 
            	catch (Exception e) {}
            
            if( layoutMode != 2 )
            {
            	// Sensors are skipped in layout 2. In the free build they stay off once stopSensor
            	// has set flag 0x80.
            	if( !ObjectTunnel.isFree || (ObjectTunnel.flags&0x80) == 0 )
            	{
		        	int sen = Integer.valueOf(prefs.getString("xy_sensor2", "0"));
		        	if( sen == 0 && sensorIndex != 0 )
		        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
		        	
		        	// Leaving sensor 7 clears the right pad's label through message 12322 with
		        	// value -1.
		        	if( sensorIndex == 7 && sen != 7 )
	        		{
		        		Message msg = Message.obtain();
		        		msg.what = 12322;
		        		Bundle dataBundle = new Bundle();
		        		dataBundle.putFloat("bpmValue", -1 );
		        		dataBundle.putString("bpmString", "" );
		        		msg.setData(dataBundle);
		        		handler.sendMessage( msg );
	        		}
		        	
		        	sensorIndex = sen;
		        	if( layoutMode < 2 || layoutMode == 3 )
	            	{
		        		rightPad.setSensor( sensorIndex );
		        		rightPad.setTouchscreenTakeover( prefs.getBoolean("xy_tsto", false) );
	            	}
	            	else if( layoutMode == 4 )
	            	{
	            		kaossPad.setSensor( sensorIndex );
	            		kaossPad.setTouchscreenTakeover( prefs.getBoolean("xy_tsto", false) );
	            	}
		        	
			        // Indexes 1..6 register a listener at game rate and lock portrait. sensorTypes
			        // converts the index to the type requested.
			        if( sensorIndex > 0 && sensorIndex < 7 )
			        {
			        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			    		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			    		
			    		DeviceUtils.logIfVerbose( 2, "getting sensor, idx "+sensorIndex+", type "+sensorTypes[sensorIndex]);
			    		
			    		Sensor sensor = sensorManager.getDefaultSensor( sensorTypes[sensorIndex] );
			    		
			    		if( sensor != null )
			    		{
			    			lastSensorTime = -1;
			    			sensorMaxRange = sensor.getMaximumRange();
			    			sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_GAME );
			    			swapSensorAxes = prefs.getBoolean( "swap_sensor_xy", false );
			    			DeviceUtils.logIfVerbose( 2, "Sensor: " + sensor.toString());
			    			
			    			// The free build schedules message 8453 after 3600000 ms (one hour),
			    			// and onMessage answers it by calling stopSensor.
			    			if( ObjectTunnel.isFree && !handler.hasMessages( 8453 ) )
				    		{
					    		Message msg = Message.obtain();
					    		msg.what = 8453;
					    		handler.sendMessageDelayed( msg, 3600000 );
				    		}
			    		}
			    		else
			    		{
			    			// The dialog names the sensor from the resource array by the same
			    			// index.
			    			String name = getResources().getStringArray(ResourceIds.sensors)[sensorIndex];
			    		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    			builder.setTitle("Sensor not available!");
			    			builder.setMessage( name+" is not supported by handset");
			    			builder.setPositiveButton( "ok", null );
			    			builder.show();
			    		}
			        } 
            	}
            }

        	int trackball = Integer.valueOf(prefs.getString( "trackBallMode", "1" ));
        	
        	// Once the multitouch notice has been shown, the free build marks multitouch active
        	// and resets lastEventTime to 0.
        	if( isFreeVersion && (ObjectTunnel.flags&2 ) != 0 )
			{
				multitouchActive = (ObjectTunnel.flags&2 ) != 0;
				lastEventTime = 0;
			}
        	
            ((XYPad)findViewById(ViewIds.pad_left)).setGridSize( prefs.getBoolean( "xy_grid", false ), prefs.getInt("xy_gridX_0", 4), prefs.getInt("xy_gridY_0", 4) );
            ((XYPad)findViewById(ViewIds.pad_right)).setGridSize( prefs.getBoolean( "xy_grid", false ), prefs.getInt("xy_gridX_1", 4), prefs.getInt("xy_gridY_1", 4) );
            ((XYPad)findViewById(ViewIds.pad_left)).setSnapBack( Integer.valueOf(prefs.getString("xy_snap_0", "0")) );
            ((XYPad)findViewById(ViewIds.pad_right)).setSnapBack( Integer.valueOf(prefs.getString("xy_snap_1", "0")) );
            ((XYPad)findViewById(ViewIds.pad_left)).setSnapBackAxes( Integer.valueOf(prefs.getString("xy_snapaxes_0", "0")) );
            ((XYPad)findViewById(ViewIds.pad_right)).setSnapBackAxes( Integer.valueOf(prefs.getString("xy_snapaxes_1", "0")) );
            ((XYPad)findViewById(ViewIds.pad_right)).setZSource( Integer.valueOf(prefs.getString("xy_zsrc_1", "0")) );	
            									 
            // A demo clock that has started and not yet expired is re-armed after a resume, again
            // for the full demoTimeoutMs.
            if( ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x400) == 0 && ObjectTunnel.demoStartTime != 0 && System.currentTimeMillis()-ObjectTunnel.demoStartTime < demoTimeoutMs )
            {
            	Message msg = Message.obtain();
            	msg.what = 8456;
            	handler.sendMessageDelayed( msg, demoTimeoutMs );
            }
            
            // Saved toggle masks fall back to the masks built by loadPadMap, and they are applied
            // only to grids that have an XML node.
            restoringToggles = true;
            if( leftLaunchPad.getXMLNode() != null )
            	leftLaunchPad.setToggled( prefs.getLong( "xy_toggled_l", toggledMaskL) );
            if( rightLaunchPad.getXMLNode() != null )
            	rightLaunchPad.setToggled( prefs.getLong( "xy_toggled_r", toggledMaskR) );
            restoringToggles = false;
            
            afterResume();
	        
	        // Inversion does not apply to pitch bend, so the user is warned when both are set on
	        // the same pad.
	        if( ( ( controlNumbers[0] > 128 || controlNumbers[1] > 128 ) && inversions[0] != 0 ) ||
	            ( ( controlNumbers[2] > 128 || controlNumbers[3] > 128 ) && inversions[1] != 0 ) )
	        	Toast.makeText(this, "No axis inversion with pitchbend!", Toast.LENGTH_SHORT ).show();
        } 
        catch (Exception e) 
        { e.printStackTrace(); }
                
        try
    	{
        	// The value is packed. Any positive value means edit mode. Above 1, bits 4..7 give the
        	// pad id and bits 8..13 the layout id; for example, 0x312 reopens pad 1 with id 3.
        	int xye = prefs.getInt( "xy_xmledit", 0 );
        	awaitingMenuClose = xye > 0;
        	
         	if( xye > 1 )
            {
            	int id = (xye>>4)&0x0F;
            	int sysexID = (xye>>8)&0x3F;
            	
            	// An editor still aimed at the same target is cleared first, so it opens fresh.
            	if( padEditor != null && padEditor.getTarget() == (sysexID<<8 | id) )
            		padEditor.clearTarget(false);
            	openPadEditor( id, sysexID);
            }
    	}
        catch( Exception e )
        { 
      		e.printStackTrace(); 
      		awaitingMenuClose = false;
      		putPref( "xy_xmledit", 0 );
        }
        
        if( Build.VERSION.SDK_INT >= 29 )
        {
	        try
	        {
	        	List<Rect> pushButtonArea = new ArrayList<Rect>();
	        	// Excludes a 40 by 200 density-unit region at the bottom-right corner from system
	        	// gestures, so swipes there reach the activity.
	        	pushButtonArea.add(new Rect((int)(screenWidth-density*40), (int)(screenHeight-density*200), screenWidth, screenHeight ));
	        	findViewById( ViewIds.top ).setSystemGestureExclusionRects( pushButtonArea );
	        	findViewById( ViewIds.xy_dark ).setSystemGestureExclusionRects( pushButtonArea );
	        	findViewById( ViewIds.padcontainer_right ).setSystemGestureExclusionRects( pushButtonArea );
	        	rightPad.setSystemGestureExclusionRects( pushButtonArea );
	        	rightLaunchPad.setSystemGestureExclusionRects( pushButtonArea );
	        }
	        catch( Exception e )
	        { e.printStackTrace(); }
        }
        
        // In the free build, feature flag 0x8000 removes the pads at every resume.
        if( ObjectTunnel.isFree && ( ObjectTunnel.featureFlags&0x8000 ) != 0 )
        	removePadsAndWarn(false);
    }

	@Override
	public boolean onSearchRequested()
    {
		// Only one popup is open at a time; a repeat request is consumed.
		if( activePopup != null ) return true;
		
		ViewGroup top = (ViewGroup)findViewById(ViewIds.top);
		boolean isPortrait = !isCompactLayout && screenWidth < screenHeight;
		
		showFlagPopup( top, 0, 0, isPortrait, true );
		
		// Indicators use the same position mapping as the mute buttons in onDeviceEvent: 0, 1, 3,
		// 4, 5.
		for( int i = 0; i < padMutes.length; i++ )
		{
			try 
			{ activePopup.onPositionChanged( i+(i > 1 ? 1 : 0), padMutes[i] ? 0 : 1 ); }
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		
		// bit 0: left sliders, bit 1: right sliders, bit 2: overlay launchpad
		int groups = 0;
		boolean noControls;
		
		// Slider overlays only count outside layouts 2 and 4. An overlay whose XML cannot be read
		// is treated as having controls.
		if( layoutMode != 4 && layoutMode != 2 )
		{
			if( sliders != null && sliders[2] != null )
			{
				try
				{
					noControls = sliders[2].getXMLNode().getElementsByTagName("control").getLength() == 0;
				}
				catch( Exception e )
				{
					noControls = false;
				}
				if( !noControls ) groups = 1;
			}
			
			if( sliders != null && sliders[3] != null )
			{
				try
				{
					noControls = sliders[3].getXMLNode().getElementsByTagName("control").getLength() == 0;
				}
				catch( Exception e )
				{
					noControls = false;
				}
				if( !noControls ) groups |= 2;
			}
		}
		
		if( padModes[0] == 4 || padModes[1] == 4 ) groups |= 4;
		
		try
		{
			boolean show = (groups&1) != 0;
			// Each overlay button is shown only when its group bit is set. Its label is one of two
			// texts, depending on whether the overlay is visible.
			activePopup.setGroupText( ViewIds.xy_oltl, show, show ? sliders[2].getVisibility() == View.VISIBLE ? "\uf05b" : "||||" : null );
		}
		catch( Exception e ) {}
		try
		{
			boolean show = (groups&2) != 0;
			activePopup.setGroupText( ViewIds.xy_oltr, show, show ? sliders[3].getVisibility() == View.VISIBLE ? "\uf05b" : "||||" : null );
		}
		catch( Exception e ) {}
		try
		{
			activePopup.setGroupText( ViewIds.xy_ol, groups != 0, null );
		}
		catch( Exception e ) {}
		
		return true;
    }
	
	@Override
	public void onSensorChanged( SensorEvent evt )
	{
		// Sensor input stops while a slider overlay is visible and xy_ops is on.
		if( sensorPaused ) return;
		
		long t = (long)evt.timestamp;
		
		// Events whose timestamp lies within 20 of the previous one are dropped.
		if( lastSensorTime != -1 && t - lastSensorTime <= 20 ) return;

		lastSensorTime = t;
		
		float x = 0, y = 0;
		
		switch( evt.sensor.getType() ) 
		{ 
			case Sensor.TYPE_ACCELEROMETER:
			
			super.onSensorChanged( evt );
			// The superclass always sees accelerometer data, but only sensor index 1 positions the
			// pad. The calibration offsets shift the reading, and all three axes are sent flipped.
			if( sensorIndex == 1 )
			{
			  rawX = evt.values[0];
			  rawY = evt.values[1];
			  rawZ = evt.values[2];
			  normX = (rawX + tiltOffsetX + gravity) / doubleGravity;
			  normY = 1f - (rawY + tiltOffsetY + gravity) / doubleGravity;
			  normZ = (rawZ + tiltOffsetZ + gravity) / doubleGravity;
			  sendTilt( 1f - normX, 1f - normY, 1f - normZ );
			}
			break;
			
			// Magnetic readings are mapped so -50..50 becomes 0..1.
			case Sensor.TYPE_MAGNETIC_FIELD:
			rawX = evt.values[0];
			rawY = evt.values[1];
			rawZ = evt.values[2];
			normX = (rawX + 50) / 100;
			normY = (rawY + 50) / 100; 
			normZ = (rawZ + 50) / 100;
			sendTilt( normX, normY, normZ );
			break;

			case Sensor.TYPE_ORIENTATION:
			rawX = evt.values[0];
			rawY = evt.values[1];
			rawZ = evt.values[2];
			// Orientation uses pitch for y over 360 degrees, roll for x over 180, and azimuth for
			// z. For example, roll 45 gives normX 0.75, sent as 0.25.
			normY = (rawY + 180) / 360;
			normX = (rawZ + 90) / 180;
			normZ = rawX / 360;
			
			sendTilt( 1-normX, 1-normY, 1-normZ );
			break;
					
			// Light and temperature drive both axes from one value, as a fraction of the sensor's
			// maximum range.
			case Sensor.TYPE_LIGHT:
			case Sensor.TYPE_TEMPERATURE:
			x = evt.values[0] / sensorMaxRange;
			y = 1-evt.values[0] / sensorMaxRange;
			sendTilt( x,y,0 );
			break;
			
			// Proximity sends its raw value, which sendTilt drops whenever it exceeds 10 in
			// magnitude.
			case Sensor.TYPE_PROXIMITY:
			x = evt.values[0];
			sendTilt( x,0,0 );
			break;
		}
	}
	
	private void sendTilt( float x, float y, float z )
	{
		// Readings with x or y beyond ±10 are discarded. Otherwise x and y are clamped to 0..1,
		// while z passes unclamped.
		if( !(Math.abs(x) > 10) && !(Math.abs(y) > 10) )
		{
			if( x < 0 ) x = 0;
			else if( x > 1 ) x = 1;
			
			if( y < 0 ) y = 0;
			else if( y > 1 ) y = 1;
			
			// The right XY pad receives sensor positions in layouts 0, 1 and 3, the kaoss pad in
			// layout 4, and swapSensorAxes exchanges x and y.
			if( layoutMode < 2 || layoutMode == 3 )
				rightPad.setSensorPosition( swapSensorAxes ? y : x, !swapSensorAxes ? y : x, z );
			else if( layoutMode == 4 )
				kaossPad.setSensorPosition( swapSensorAxes ? y : x, !swapSensorAxes ? y : x, z );
		}
	}
	
    @Override
    public void onMessage( Message msg )
    {
    	try
    	{
			Bundle data = msg.getData();
			
	    	switch( msg.what )
	    	{
	    		// These codes go to the shared processMessage handling.
	    		case 33:
	    		case 220:
	    		case 8005:
	    		case 0:
	    		case 1:
	    		case 2:
	    		case 3:
	    		case 4:
	    		case 5:
	    		case 6:
	    		case 7:
	    		case 8:
	    		processMessage( msg );
	    		break;
	    		
	    		case 8453:
	    		stopSensor();
	    		break;
	    		
	    		case 8460:
	    		removePadsAndWarn( true );
	    		break;
	    		
	    		// 12320 puts the value 0.3 on the right pad's z, and 12321 puts 0.
	    		case 12320:
	    		case 12321:
	    		rightPad.setPositionWithLabel( -1, -1, msg.what == 12320 ? 0.3f : 0, null );
	    		break;
	    		
	    		// The label from setSizeMode starts with Pinch and hides both overlays, so the XY
	    		// pads are visible while resizing.
	    		case 12322:
	    		String label = data.getString("bpmString");
	    		if( label != null && label.startsWith("Pinch") )
	    		{
	    			setSliderState( 3, 0 );
	    			setSliderState( 2, 0 );
	    		}
	    		rightPad.setPositionWithLabel( -1, data.getFloat("bpmValue"), -1, label );
	    		break;
	    		
	    		case 12323:
	    		sendBytes( clockMessage );
	    		break;
	    		
	    		default: 
	    		break;
	    	}
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    }
	
	protected void stopSensor()
    {
		// Sets flag 0x80 before anything else; onResume tests it and keeps sensors off afterwards.
		ObjectTunnel.flags |= 0x80;
		
		try
		{
		   	// Acts only while a listener is registered. It resets sensorIndex, the pad's sensor
		   	// and the stored preference to 0.
		   	if( sensorManager != null )
	    	{
		   		sensorManager.unregisterListener( this );
		   	   	sensorManager = null;
		   	   	showDemoDisabled( "Sensor" );
		   	   	
		   	   	sensorIndex = 0;
		   	   	if( layoutMode < 2 || layoutMode == 3 ) rightPad.setSensor( sensorIndex );
		   	   	else if( layoutMode == 4 ) kaossPad.setSensor( sensorIndex );
		   	 	
		   	  	putStringPref("xy_sensor2", "0" );
	    	}
		}
    	catch( Exception e ) {}
    }
	
	@Override
	protected void onConnectionLost()
	{
		super.onConnectionLost();
		// Only in the special layout does a lost connection send CC 108 with 127 and then 0 on
		// channel 1.
		if( ccInput != null && isSpecialLayout )
		{
			try
			{
				sendBytes( new byte[]{ (byte)0xB0, 108, 127 } );
				sendBytes( new byte[]{ (byte)0xB0, 108, 0 } );
			}
			catch( Exception e ) {}
		}
	}
	
	/**
	 * Builds a controller node under the xy-pad with this id. controlCount drawbar controls are
	 * added, each using CC number i + 12. Both callers pass 0, giving an empty controller.
	 */
	private Element createControllerNode( Document padDoc, int id, int controlCount )
	{
		Element controller = MidiMapIO.createChildWithId( (Node)MidiMapIO.getOrCreateChild( MidiMapIO.getOrCreateChild( padDoc.getDocumentElement(), "xy-pads", -1, true ), "xy-pad", id, true ), "controller", -1 );
		for( int i = 0; i < controlCount; i++ )
		{
			Element control = MidiMapIO.createChildWithId( (Node)controller, "control", -1 );
			control.setAttribute( "type", "drawbar" );
			control.setAttribute( "midi", "0xB0,0x"+DeviceUtils.toShortHex( i+12 )+",0x7F" );
		}
		return controller;
	}
	
	private Element createLaunchpadNode( Document padDoc, int id, int padCount ) 
	{
		Element padsNode = MidiMapIO.getOrCreateChild( MidiMapIO.getOrCreateChild( padDoc.getDocumentElement(), "xy-pads", -1, true), "launchpad", id, true);
		
		// The node id comes from the grid size, and unknown sizes map to 3.
		int padLayout = padCountToLayoutId( padCount );
		
		// copy pads from any other existing layout
		NodeList padLayouts = null;
		// Searches ids 5 down to 0, skipping the target, and copies pads from the first existing
		// layout found.
		for( int i = 5; i >= 0; i-- )
		{
			if( i == padLayout )
				continue;
			
			Element existing = MidiMapIO.getOrCreateChild( padsNode, "notelayout", i, false );
			
			if( existing != null )
			{
				padLayouts = existing.getElementsByTagName("pad");
				break;
			}
		}
		
		Element layoutNode = MidiMapIO.createChildWithId( (Node)padsNode, "notelayout", padLayout );
		
		// Cells are numbered row by row. Cells the source covers copy its midi, title, text style
		// and colour. The rest get a note on the side's base note plus the offset from the saved
		// layout (capped at 3), titled from the note-name array.
		for( int y = 0; y < padCount; y++ )
		{
			for( int x = 0; x < padCount; x++ )
			{
				int padIdx = (y*padCount)+x;
				Element eNode = MidiMapIO.createChildWithId( (Node)layoutNode, "pad", padIdx );
	
				if( padLayouts != null && padIdx < padLayouts.getLength() )
				{
					Element srcElement = (Element)padLayouts.item( padIdx );
					
					eNode.setAttribute( "midi", srcElement.getAttribute("midi"));
					eNode.setAttribute( "title", srcElement.getAttribute("title"));
					if( srcElement.hasAttribute( "tf" ) )
						eNode.setAttribute( "tf", srcElement.getAttribute("tf"));
					if( srcElement.hasAttribute( "color" ) )
						eNode.setAttribute( "color", srcElement.getAttribute("color"));
				}
				else
				{	
					int[] layout = (id == 0 ? leftLaunchPad : rightLaunchPad).getLayoutNotes( Math.min(savedPadLayouts[id],3), padCount );
					int note = (id == 0 ? leftBaseNote : rightBaseNote) + layout[padIdx];
					String name = getActivityContext().getResources().getStringArray(ResourceIds.notes)[note];
					
					eNode.setAttribute("midi", "0x90,0x"+DeviceUtils.toShortHex(note)+",0x7F");
					eNode.setAttribute("title", name);
				}
			}
		}
		
		// The copied layout's colour and group attributes carry over to the new node.
		if( padLayouts != null )
    	{
    		Element srcElement = (Element)padLayouts.item(0).getParentNode();
    		if( srcElement.hasAttribute("color") )
    			layoutNode.setAttribute("color", srcElement.getAttribute("color"));
    		if( srcElement.hasAttribute("grp") )
    			layoutNode.setAttribute("grp", srcElement.getAttribute("grp"));
    	} 
		return layoutNode;
	}
	
	/**
	 * Inverse of padCounts: 1, 2, 3, 4, 6 and 8 pads map to ids 0..5, and any other count gives 3.
	 */
	private int padCountToLayoutId( int padCount )
	{
		switch( padCount )
		{
			case 1: return 0;
			case 2: return 1;
			case 3: return 2;
			case 4: return 3;
			case 6: return 4;
			case 8: return 5;
		}
		return 3;
	}
	
	/**
	 * Reloads one pad's map; force is passed on as loadPadMap's edit-mode flag.
	 */
	@Override
	protected void reloadPad( int padID, boolean force )
	{
		loadPadMap( padID, force, -1 );
	}
	
	@Override
	protected String getDefaultTitle() { return "Edit" ; }
	
	/**
	 * Applies an overlay state and saves it.
	 */
	private void setSliderState( int id, int how )
	{
		applySliderState( id, how, true );
	}
	
	/**
	 * how -1 toggles the overlay, 0 hides it and 1 shows it; the XY pad beneath always gets the
	 * opposite visibility. Nothing happens when the overlay does not exist.
	 */
	private void applySliderState( int id, int how, boolean saveSettings )
	{
		if( sliders != null && sliders[id] != null )
		{
			int flags = 0;
			
			try
			{
				sliders[id].setVisibility( (how < 0 ? sliders[id].getVisibility() != View.GONE : how == 0) ? View.GONE : View.VISIBLE );
				( id == 2 ? leftPad : rightPad ).setVisibility( (how < 0 ? sliders[id].getVisibility() != View.GONE : how == 1) ? View.GONE : View.VISIBLE );
				
				// With xy_ops on, a visible overlay pauses sensor input.
				if( getBooleanPref( "xy_ops", true ) )
					sensorPaused = sliders[id].getVisibility() == View.GONE ? false : true;
				
				// Restores the slider's stored scroll offsets on every state change.
				sliders[id].scrollToOffset( getIntPref( "xy_ms_scrollx_"+id, 0), getIntPref( "xy_ms_scrolly_"+id, 0 ) );
				
				// Saving puts the slider's flags plus bit 16 for a hidden overlay into xy_epp_N,
				// which loadPadMap reads back.
				if( !saveSettings ) return;
				
				flags = sliders[id].getPreferenceFlags();
				flags |= sliders[id].getVisibility() == View.GONE ? 0x00010000 : 0;
				
				putPref( "xy_epp_"+id, flags );
			}
			catch( Exception e ) { }
		}
	}
}
