/*
 * Builds a profile from a user XML file in the app's daw_profiles folder and maps buttons,
 * steppers and faders to fixed numeric MIDI messages. The constructor picks the index-th file that
 * is not a default profile. It reads control titles, groups and lockable flags from the file's
 * master section into the shared label, group and lock tables, and stores a sequencer preference
 * instead when that fails. startSync blinks until the DAW answers, then selects the starting pages
 * and resets the tracks. After that, handleButtonEvent and handleRange translate input, and
 * acceptsMessage keeps channelBase in step with the DAW.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class GenericProfile extends DawProfile
{
	/**
	 * altMode flips on each press of fa2 or mix and chooses between codes 405 and 403. bankLocked
	 * pins getBank to 0. modeIndex is the position in modeCodes, cycling from 0 to 4.
	 */
	boolean altMode, bankLocked;
	int modeIndex;
	/**
	 * controlCodes is indexed by page number, as in handleButtonEvent. modeCodes, modeIcons and
	 * modeLevels are parallel arrays of five entries, one per automation mode.
	 */
	int[] controlCodes, modeCodes, modeIcons, modeLevels;
	private int	profileIndex;
	
	@Override
	public int getProfileIndex() { return profileIndex;}
	
	@Override
	protected boolean startSync()
	{
		if(midiOutput == null) return false;
		try
		{
			boolean lit32 = false;
			int heart = 0;
			// Blinks channel state 8 with alternating values every 500 ms while waiting. heart is
			// counted after each sleep, so if the DAW stays silent the loop ends after 31 rounds,
			// about 15.5 seconds, blocking the calling thread for that long.
			while(!ObjectTunnel.dawResponded)
			{
				midiOutput.setChannelState(lit32 ? 1 : 0, 8, 1);
				midiOutput.setChannelState(lit32 ? 1 : 0, 8, 0);
				lit32 = !lit32;
				
				try {Thread.sleep(500);} catch(InterruptedException ie) { }
				
				if((++heart) > 30) break;	// 15 sec
			}
			
			// heart can only pass 30 through the break, so reaching this means the DAW never
			// answered.
			if(heart > 30)
			{
				controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI"+
                   " routing and the DAW's remote control setup.");
				return false;
			}
			
			// Presses and releases the codes controlCodes lists for channel (205) and then pan
			// (202), with short pauses between messages. One 311 step follows, then the tracks are
			// reset and sendButton(0, false) is called.
			midiOutput.queryParam(205, 1);
			try {Thread.sleep(20);} catch(InterruptedException ie) { }
			midiOutput.queryParam(205, 0);
			try {Thread.sleep(50);} catch(InterruptedException ie) { }
			
			midiOutput.queryParam(202, 1);
			try {Thread.sleep(20);} catch(InterruptedException ie) { }
			midiOutput.queryParam(202, 0);
			
			midiOutput.sendCommand(311, 1);
			midiOutput.sendCommand(311, 0);
			modified = true;
			resetTracks(-1);
			sendButton(0, false);
		}
		catch(Exception ex) { return false;}
		return true;
	}
	
	
	//adapt for HW
	protected boolean resetTracks(int active)
	{
		if(midiOutput == null) return false;
		// Surface mode 2 counts as success without sending anything. Otherwise four 310 steps are
		// sent 100 ms apart, so the call blocks for about 400 ms.
		if(surfaceMode == 2) return true;
		
		for(int i = 0; i < 4; i++)
		{
			modified = true;
			midiOutput.sendCommand(310, 1);
			midiOutput.sendCommand(310, 0);
			try {Thread.currentThread().sleep(100);} catch(InterruptedException ie) {};
		}
		
		return true;
	}
		
	@Override
	int getBank()
	{
		// A locked bank is always 0. Otherwise channelBase is rounded down to a multiple of four,
		// so 6 gives 4 and 3 gives 0.
		if(bankLocked) return 0;		
		return (channelBase/4)*4;	// banks are quartets!
	}
	
	@Override
	protected boolean hasFeature(int flag)
	{
		// Flags 2 and 256 are always supported; other flags follow the base class.
		if(flag != 2 && flag != 256) return super.hasFeature(flag);
		return true;
	}
	
	
	GenericProfile() { }
	
	/*
	 * specialized constructor to interpret profile i.e. overload & ControlIds, control names and DAW type
	 */
	GenericProfile(DawcDevice midiOutput, ControlSurface controlSurface, int index)
	{
		super(midiOutput, controlSurface);
		profileName = "Generic";
		// l counts the non-default files seen so far and is reused later as a column index.
		int i,j,k,l=0;
		try
		{
			if(controlSurface.getIntent().toString().indexOf("tdawb") == -1) { boolean isFree = ObjectTunnel.isFree; }
			String files[] = null;
			File f_path = controlSurface.getExternalFilesDir(null);
			f_path = new File(f_path, "daw_profiles");
			// list() returns null when the folder is missing, which ends in the
			// NullPointerException handler below.
			files = f_path.list();
			if(files.length > 0)
			{
				String prof = null;
				
				// get names of all available mobile xml profiles
				for(j = 0, l = 0; j < files.length; j++)
				{
					// Strips the last extension for the comparison, so "My.Daw.xml" becomes
					// "My.Daw". profileName below cuts at the first dot instead, giving "My".
					String jj = files[j].indexOf(".") != -1 ? files[j].substring(0, files[j].lastIndexOf(".")) :
						files[j];

					// A file whose base name matches a built-in DAW name, ignoring case, is
					// skipped and does not count toward index. For example, with files Cubase.xml
					// and Mine.xml and Cubase among dawNames, index 0 picks Mine.xml.
					for(k = 0; k < dawNames.length && !jj.equalsIgnoreCase(dawNames[k]); k++); // eliminate default profiles
					if(k == dawNames.length)
					{
						if(l == index)
						{
							prof = files[j];
							break;
						}
						l++;
					}
				}

				// If no file matched, prof is still null and the next line throws into the
				// NullPointerException handler.
				profileIndex = index;
				profileName = prof.substring(0, prof.indexOf(".") < 0 ? prof.length() : prof.indexOf("."));

				Document doc = MidiMapIO.parseFile(new File(f_path.getAbsolutePath()+"/"+prof));
				// Only controls under the master_section element are read.
				Element ms = MidiMapIO.findChildById(doc.getDocumentElement(), "master_section", -1);		// get specification of master section
				NodeList ctrl = ms.getElementsByTagName("control");		// get nodelist
				for(j = 0; j < ctrl.getLength(); j++)	// process each control node
				{
					Element c = (Element)ctrl.item(j);
					i = Integer.parseInt(c.getAttribute("id"));
					// Finds the first threshold above the id to choose label row k and column l
					// within it; with thresholds of 4 and 10, id 6 maps to row 1, column 2. An id
					// at or above every threshold leaves l at -1, so the array write throws and
					// the generic handler ends the parse.
					for(k = 0, l = -1; k < channelThresholds.length; k++)
					{
						if(i < channelThresholds[k])
						{
							l = i-(k==0 ? 0 : channelThresholds[k-1]);	// distinguish ch. from master section controls
							break;
						}
					}
					
					// A missing or empty title becomes five spaces, and a missing group becomes 0.
					controlLabels[k][l] = c.hasAttribute("title") && c.getAttribute("title").length() != 0
							? c.getAttribute("title") : "     ";
					controlGroups[k][l] = !c.hasAttribute("group") ? 0 : Integer.parseInt(c.getAttribute("group"));
					
					if(c.hasAttribute("lockable") && c.getAttribute("lockable").equalsIgnoreCase("true"))
					{
						if(lockableList == null) lockableList = new Vector<Integer>();
						// Lockable controls are stored by their controlIds value, not by the XML
						// id.
						lockableList.add(new Integer(controlIds[i]));
					}
				}
			}
			
			// The list is copied into lockableIds and then emptied, so it holds nothing after
			// construction.
			if(lockableList != null)
			{
				lockableIds = new int[lockableList.size()];
				for(k = 0; k < lockableList.size(); k++) lockableIds[k] = ((Integer)lockableList.get(k)).intValue();
				lockableList.removeAllElements();
			}
		}
		catch(NullPointerException npe) {controlSurface.savePreference("sequencer", ""+14);}
		catch(Exception ex) {ex.printStackTrace();}
		
		// These are set after the try, so dawType and the code tables exist even when loading the
		// XML failed. A NullPointerException there has already saved 14 as the sequencer
		// preference.
		dawType = 0x11;

		controlCodes = new int[]{200, 201, 202, 203, 205, 204};		// instr, send, pan, insert, channel, eq
		modeCodes = new int[]{423, 423, 426, 427, 424};
		// Each index pairs a mode code, an icon and a level; indices 0 and 1 share code 423.
		modeIcons = new int[]{DrawableIds.read_0, DrawableIds.off_0, DrawableIds.touch_0, DrawableIds.latch_1, DrawableIds.write_1};
		modeLevels = new int[]{9, 8, 9, 9, 9};
	}
		
	/*
	 * handle key scans 
	 */
	@Override
	protected boolean handleButtonEvent(int id, int val, boolean gesture, boolean alt)
	{
		try
		{
			// Solo acts only as a gesture; otherwise it is reported as unhandled.
			if(id == ViewIds.solo)
			{
				if(gesture) midiOutput.handleResponse(511, val);
				else return false;
				return true;
			}
			if(id == ViewIds.mute)
			{
				// Mute sends on a gesture but always reports unhandled, so the caller still
				// processes it.
				if(gesture) midiOutput.sendTimed(channelBase, 4, val, 422);
				return false;
			}
			
			if(id == ViewIds.fa2 || id == ViewIds.mix)
			{
				// A mix gesture without alt sends 404 and skips the altMode toggle.
				if((id == ViewIds.mix) && gesture && !alt)
				{
					midiOutput.handleResponse(404, val);
					return true;
				}
					
				if(!alt)
				{
					// altMode flips only on press, so the release goes out with the same code as
					// its press.
					if(val == 1) altMode = !altMode;
					if(altMode)
						midiOutput.handleResponse(405, val);
					else
						midiOutput.handleResponse(403, val);
				}
				else				// cycle track automation modes
				{
					// A refused press leaves modeIndex unchanged.
					if(!checkFeature("Automation", val))
						return true;
					// A press advances the automation mode, wrapping 4 to 0, so from index 4 the
					// press sends 423. The release resends the new code.
					if(val == 1) if((++modeIndex) > 4) modeIndex = 0;
					midiOutput.handleResponse(modeCodes[modeIndex], val);
				}
				return true;
			}
			if(id == ViewIds.arm)
			{
				if(!alt && gesture) midiOutput.sendTimed(channelBase, 1, val, 422);
				else return false;
				return true;
			}
			
			if((id == ViewIds.page_plugin) || (id == ViewIds.page_instr) || (id == ViewIds.page_eq) ||
					(id == ViewIds.page_pan) || (id == ViewIds.page_send) || (id == ViewIds.page_track))
			{
				if(val == 1)
				{
					int tp = id == ViewIds.page_eq ? 1 : id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
					controlSurface.setSubState(controlCodes[tp]);
				}
				
				// Unlike the Cubase profile, there is no latched remapping and no position
				// stepping. The chosen code is simply queried, and a release with no sub-state
				// repeats the current mode.
				if(!controlSurface.checkEditorAccess(controlSurface.getSubState(), val)) return true;
								
				midiOutput.queryParam(val == 0 && controlSurface.getSubState() == 0 ?
						controlSurface.getMode() : controlSurface.getSubState(), val);
				return true;
			}
			
			if(id == ViewIds.tp_locl)			//- TRANSPORT + midi -
			{
				midiOutput.handleResponse(506, val);
				return true;
			}
			if(id == ViewIds.tp_locr)
			{
				midiOutput.handleResponse(507, val);
				return true;
			}
			if(id == ViewIds.tp_in)
			{
				if(!alt) midiOutput.handleResponse(508, val);
				else midiOutput.handleResponse(400, val);
				return true;
			}
			if(id == ViewIds.tp_out)
			{
				if(!alt) midiOutput.broadcastParam(509, val);
				else midiOutput.handleResponse(428, val);
				return true;
			}
			if(id == ViewIds.tp_bta)
			{
				if(!alt) midiOutput.handleResponse(510, val);
				else midiOutput.handleResponse(511, val);
				return true;
			}
			if(id == ViewIds.tp_win)
			{
				if(!alt)
				{
					midiOutput.handleResponse(405, val);
					return true;
				}
				return false;
			}
			if(id == ViewIds.fa1 || id == ViewIds.ft1)
			{
				midiOutput.handleResponse(500, val);
				return true;
			}
			if(id == ViewIds.fa4 || id == ViewIds.ft5)
			{
				midiOutput.broadcastParam(501, val);
				return true;
			}
			if(id == ViewIds.fa3)
			{
				// Cycles the automation modes like alt with fa2, but without the feature check.
				if(val == 1) if((++modeIndex) > 4) modeIndex = 0;
				midiOutput.handleResponse(modeCodes[modeIndex], val);
				return true;
			}
			if(id == ViewIds.bt_locl)
			{
				// Without a gesture the code is sent whatever alt is. Alt with a gesture is
				// unhandled, and a plain gesture is consumed without output.
				if(!alt && !gesture) midiOutput.handleResponse(500, val);
				else if(alt && !gesture) midiOutput.handleResponse(500, val);
				else if(alt && gesture) return false;
				return true;
			}
			if(id == ViewIds.bt_locr)
			{
				if(!alt && !gesture) midiOutput.handleResponse(501, val);
				else if(alt && !gesture) midiOutput.handleResponse(501, val);
				else if(alt && gesture) return false;
				return true;
			}
		}
		catch(Exception ex) { }

		
		// Unknown ids and any caught exception end here as unhandled.
		return false;
	}

	/*
	 * feature access check for editor, automation and save controls
	 */
	@Override
	protected boolean isAllowed(int id, int val)
	{
		// Editor page controls need the Editor feature, automation modes need Automation, and save
		// and undo need Save functionality. Every other id is allowed.
		if(id != ViewIds.csf_track && id != ViewIds.csf_send && id != ViewIds.csf_plugin && id != ViewIds.csf_instr)
		{
			if(id != ViewIds.csf_read && id != ViewIds.csf_write && id != ViewIds.csf_trim && id != ViewIds.csf_touch && id != ViewIds.csf_latch)
			{
				if(id != ViewIds.csf_save && id != ViewIds.csf_undo) return true;
				return controlSurface.checkFreeVersion("Save functionality", val);
			}
			return controlSurface.checkFreeVersion("Automation", val);
		}
		return controlSurface.checkFreeVersion("Editor", val);
	}

	@Override
	protected boolean handleRange(int type, int num, int val)
	{
		try		// master section
		{
			switch(type)
			{
				// A step sends 310 for a negative num and 311 otherwise. A release resets
				// lastTouched to 0 only when it was negative, so an edge step started by the fader
				// case keeps its marker.
				case -1:								// factor
					if(val == 1) modified = true;
					midiOutput.sendCommand(num < 0 ? 310 : 311, val);
					if(val == 0 && lastTouched < 0) lastTouched = 0;
					break;
				case 0:									// fader
					// Inside the eight channels, a release calls sendButton for the neighbouring
					// channel; for example, channelBase 3 with num 1 gives channel 4.
					if((num < 0 && channelBase > 0) || (num > 0 && channelBase < 7))
					{
						if(val == 0) sendButton(channelBase+num, false);
					}
					else
					{
						// At an edge, or when num is 0, a press steps once in num's direction
						// unless lastTouched is already set. lastTouched becomes 0 when leaving
						// channel 7 and 7 otherwise; for example, channelBase 7 with num 1 sends a
						// 311 press and release and sets it to 0.
						if(val == 1)
						{
							if(lastTouched >= 0) return false;
							else lastTouched = channelBase == 7 ? 0 : 7;
							
							handleRange(-1, num, 1);
							handleRange(-1, num, 0);
						}
					}
					
					break;
				case 1:									// pan
					if(val == 1) modified = true;
					// Pan uses 312 for a negative num and 313 otherwise.
					midiOutput.sendCommand(num < 0 ? 312 : 313, val);
					break;
				default:
					return false;
			}
		}
		catch(Exception ex) { return false;}
		return true;
	}
	
	@Override
	protected boolean acceptsMessage(int[] data, boolean update, boolean now)
	{
		// Adopts data[0] as channelBase when bit 0x08 of data[1] is set and data[2] is positive,
		// so {3, 0x09, 127} gives channel 3. The message is never claimed.
		if((data[1] & 0x08) != 0 && data[2] > 0)
			channelBase = data[0];
		return false;
	}
	

	@Override
	protected boolean supportsFaders() { return true;}
		
	@Override
	protected boolean supportsPage(int id)
	{
		// This profile supports no page.
		return false;
	}
}
