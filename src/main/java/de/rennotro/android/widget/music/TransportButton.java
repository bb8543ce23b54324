/*
 * Image button that holds a numeric transport type, which getColor reports for id 66. The type
 * comes from an XML attribute named transportType, or from setTitle, which accepts a number or a
 * lower-case name. isSameTransport checks whether a number string and a name string denote the
 * same type, in either order.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.skin.Skinnable;

/**
 * An image button for transport controls.
 */
public class TransportButton extends ImageButton implements Skinnable{

	/**
	 * Set from a number, or from the names 0 to 11 matched in setTitle; it defaults to 0.
	 */
	private int transportType;

	public TransportButton(Context context){
		this(context, null);
	}
	

	
	public TransportButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public void initialize(AttributeSet attrs){
		super.initialize(attrs);
		// The attribute name is matched ignoring case, and a value that is not an integer leaves
		// the type unchanged.
		if(attrs != null) for(int i = 0; i < attrs.getAttributeCount(); i++)
			if(attrs.getAttributeName(i).equalsIgnoreCase("transportType")){
				try{
				this.transportType = Integer.parseInt(attrs.getAttributeValue(i));
				}catch(Exception ex){}
				}

	}
	
	@Override
	public void setTitle(String title){
		// A numeric title is taken as is, with no range check.
		try{ transportType = Integer.parseInt(title);}
		catch(Exception ex){
			// parseInt throws on null, and this path then leaves the type unchanged.
			if(title == null) return;
			else switch(title.toLowerCase()){
			case "\uF04A":
			case "rewind": transportType = 0; break;
			case "\uF04E":
			case "fast fwd": transportType = 1; break;
			case "stop": transportType = 2; break;
			case "\uF04B":
			case "play": transportType = 3; break;
			case "\uF111":
			case "record": transportType = 4; break;
			case "loop":
			case "cycle": transportType = 5; break;
			case "\uF04C":
			case "pause": transportType = 6; break;
			case "rtz":
			case "home": transportType = 7; break;
			case "end": transportType = 8; break;
			case "cue": transportType = 9; break;
			case "cup": transportType = 10; break;
			case "sync": transportType = 11; break;
			}
		}
	}
	
	/**
	 * @param configString
	 * @param compString
	 * @return Evaluates if button type and configuration match
	 */
	public static boolean isSameTransport(String configString, String compString){
		if(configString == null || compString == null) return false;
		// Only pairs 0 to 6 are checked, and only with the names listed here. "cycle", numbers 7
		// and up, and two identical strings all return false.
		if((compString.equals("0") && configString.equals("rewind")) || (configString.equals("0") && compString.equals("rewind"))) return true;
		if((compString.equals("1") && configString.equals("fast fwd")) || (configString.equals("1") && compString.equals("fast fwd"))) return true;
		if((compString.equals("2") && configString.equals("stop")) || (configString.equals("2") && compString.equals("stop"))) return true;
		if((compString.equals("3") && configString.equals("play")) || (configString.equals("3") && compString.equals("play"))) return true;
		if((compString.equals("4") && configString.equals("record")) || (configString.equals("4") && compString.equals("record"))) return true;
		if((compString.equals("5") && configString.equals("loop")) || (configString.equals("5") && compString.equals("loop"))) return true;
		if((compString.equals("6") && configString.equals("pause")) || (configString.equals("6") && compString.equals("pause"))) return true;
		
		return false;	
	}
	
	@Override
	public int getColor(int id) {
		return id == 66 ? transportType : super.getColor(id);
	}

	@Override
	public String getValue2(int id) {return null;}

}
