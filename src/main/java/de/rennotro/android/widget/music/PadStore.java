/*
 * Contract for a pad collection kept as XML elements: loading, removing, pad values, edit mode and
 * preference flags.
 */
package de.rennotro.android.widget.music;

import org.w3c.dom.Element;

public interface PadStore {
	
	void loadPad(Element pnw, boolean required);
	
	void removePad(int padID);
	
	void setPadValue(int padID, byte value); 

	void setEditMode(int idx);
	
	void setPreferenceFlags(int flags);
	
	int getPreferenceFlags();
	
	int getPadID();
	
	String getNodeName();
	
	Element getPadNode(int padID);
	
	int getCount();
	
	Element getXMLNode();
}
