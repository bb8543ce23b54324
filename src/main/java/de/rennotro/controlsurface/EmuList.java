/*
 * Shows, as a single-choice list, the query elements of the XML section that encloses a given
 * node, together with the query elements of emulation elements that sit directly under the
 * document root. bind walks up from the node to the nearest controller, notelayout or launchpad
 * ancestor, gathers the queries through collectQueries and hands them to EmuAdapter. Without such
 * an ancestor the view is hidden instead. A row click reports the element to the SelectionListener
 * with user set to true. A checkbox click goes through setResponseActive, which edits the
 * element's active attribute and reports it with user set to false.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmuList extends LinearLayout {
	
	/**
	 * Receives the chosen query element; user is true for a row click and false when a checkbox
	 * toggled the element's active attribute.
	 */
	interface SelectionListener {  
		void onItemSelected(Element item, boolean user);
	}
	
	/**
	 * Backs the adapter and is set by bind; row indexes from the ListView index straight into it.
	 */
	private List<Element> elements;
	private SelectionListener listener;
	private ListView listView; 
	
	public EmuList(Context context) { 
        this(context, null); 
    } 

	@Override 
    public void onLayout(boolean changed, int left, int top, int right, int bottom) { 
		
		super.onLayout(changed, left, top, right, bottom);
		
		if (!changed) return; 
		
		// Looks the ListView up again only after a layout in which this view's size or position
		// changed.
		this.listView = (ListView)this.findViewById(ViewIds.emu_lv); 
		
	} 

	public EmuList(Context context, AttributeSet attrs) { 
		this(context, attrs, 0); 
    } 
	
	/**
	 * Find closest matching parent node in document node tree as respective node may not be directly linked to above (e.g. controller>displays/control elements/specs). 
	 * Section nodes must obviously not be descendants of respective node
	 */
	private Element findParentSection(Element referenceNode) {
		Element parent = null;
		if (referenceNode == null) return null;
			
			// The referenceNode itself is never returned, even when it is a section. The search
			// starts at its parent and stops at the first ancestor that is not an
			// Element.
			parent = referenceNode.getParentNode() instanceof Element ? (Element)referenceNode.getParentNode() : null;
			while (parent != null) {
				String parNm = parent.getNodeName();
				// Names are compared ignoring case, so an ancestor named Controller or LAUNCHPAD
				// also ends the search.
				if (parNm.equalsIgnoreCase("controller") || parNm.equalsIgnoreCase("notelayout") || parNm.equalsIgnoreCase("launchpad")) return parent;
				parent = parent.getParentNode() instanceof Element ? (Element)parent.getParentNode() : null; 
				
			}
		
		return null;
	}
	
	  
 
	/**
	 * Must run before checkbox clicks have any effect: setResponseActive does nothing while
	 * listener is null, and elements stays null until a section is found here.
	 */
	public void bind(Element sourceNode, SelectionListener listener) {
		Element layoutNode = findParentSection(sourceNode); 
		
		// With no enclosing section the whole view is hidden, and the earlier list and listener
		// are kept.
		if (layoutNode == null) {
			setVisibility(View.GONE);
			return;
		}
		
		this.elements = collectQueries(layoutNode);
		
		setVisibility(View.VISIBLE);
		
		listView = (ListView)findViewById(ViewIds.emu_lv); 
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> a, View v, int index, long id) {
	        	
	        	// The field is read at click time, so storing the listener after this handler is
	        	// attached still takes effect; a null listener ignores clicks.
	        	if (EmuList.this.listener != null)
	        	EmuList.this.listener.onItemSelected(elements.get(index), true);
	        }
	    });
		listView.setAdapter(new EmuAdapter(getContext(), LayoutIds.emulistitem, elements));
		
		this.listener = listener;
		
	} 
	
	
	public EmuList(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	}
	
	public class EmuAdapter extends ArrayAdapter<Element> {
	    private int layoutRes;

	    class ViewHolder {
			TextView nameView;
    		TextView midiView;
    		TextView responseView;
    		CheckBox checkBox;
	    }
	    
	    
		public EmuAdapter(Context context, int resId, List<Element> data) {
			// Passes resource 0 to the base class because getView inflates layoutRes itself and
			// never uses the base row view.
			super(context, 0, data);
			layoutRes = resId;
		}

	    @Override
	    public View getView(int position, View row, ViewGroup parent) {

	        Element el = getItem(position);
	        
	        ViewHolder holder;
	        if (row == null) {
	        	row = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false); 
	        	holder = new ViewHolder();
    			holder.nameView = (TextView)row.findViewById(ViewIds.el_name);
        		holder.midiView = (TextView)row.findViewById(ViewIds.el_tv1);
        		holder.responseView = (TextView)row.findViewById(ViewIds.el_tv2);
        		holder.checkBox = (CheckBox)row.findViewById(ViewIds.el_cb);
        		if (Build.VERSION.SDK_INT<21) 
        			 try {
        				 holder.checkBox.setButtonDrawable(DrawableIds.oldcheckbox);
        			 } catch (Exception e) {}
        			
        		// Attached only when a row is inflated; the response name is read from the row's
        		// own text at click time, so it stays right after the row is recycled for another
        		// element. The setChecked call further down does not fire this click listener.
        		holder.checkBox.setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	// Climbs two levels from the checkbox to the row container and finds the
        		    	// response text there.
        		    	String response = ((TextView)((ViewGroup)v.getParent().getParent()).findViewById(ViewIds.el_tv2)).getText().toString();
        		    	EmuList.this.setResponseActive(response, ((CheckBox)v).isChecked());
        		    }
        		});
        		
        		row.setTag(holder); 
	        	
	        } else holder = (ViewHolder)row.getTag();
	        
	        // A null item leaves a recycled row showing its previous content.
	        if (el == null) return row;
	        try {
		        // Gray marks header queries, whose grandparent is the document root (root, then
		        // emulation, then query); section queries nested deeper get light gray. A missing
		        // parent throws, the exception is swallowed, and the row keeps its previous
		        // colors.
		        if (el.getParentNode().getParentNode().equals(el.getOwnerDocument().getDocumentElement())) {
		        	holder.nameView.setTextColor(Color.GRAY);
			        holder.midiView.setTextColor(Color.GRAY);
			        holder.responseView.setTextColor(Color.GRAY);
		        } else {			       
			       	holder.nameView.setTextColor(Color.LTGRAY);
			        holder.midiView.setTextColor(Color.LTGRAY);
			        holder.responseView.setTextColor(Color.LTGRAY);		        	
		        }
	        } catch (Exception e) {}
	        
	        if (el.hasAttribute("name"))
	        	holder.nameView.setText(el.getAttribute("name"));
	        else holder.nameView.setText("-");
	        
	        holder.midiView.setText(el.getAttribute("midi"));
	        holder.responseView.setText(el.getAttribute("response"));
	        // The box is checked unless active equals false ignoring case, so an element without
	        // that attribute counts as active.
	        holder.checkBox.setChecked(!el.getAttribute("active").equalsIgnoreCase("false"));
	       
	        return row;
	    }

	    
	}
	
	/**
	 * Collect all queries from respective section plus the emulation header queries of the document.
	 */
	List<Element> collectQueries(Element section) {
		// Matches descendants at any depth and in document order, so queries nested inside the
		// section's children are included.
		NodeList queriesN = section.getElementsByTagName("query");
		int qL = queriesN.getLength();
		NodeList headersN = null;
		
		NodeList docNN = section.getOwnerDocument().getDocumentElement().getElementsByTagName("emulation"); 
		if (docNN != null && docNN.getLength() > 0) {
			for (int i=0; i<docNN.getLength(); i++) {
				Element sgl = (Element)docNN.item(i);
				
				// Only emulation elements that are direct children of the root count as headers;
				// qL only presizes the list.
				if (sgl.getParentNode().equals(section.getOwnerDocument().getDocumentElement())) { 
					headersN = ((Element)sgl).getElementsByTagName("query"); // emulation header queries
					 qL += headersN.getLength();
				}
			}
		} 
		
		// Section queries come first and header queries follow, which is the order the rows appear
		// in.
		List<Element> queries = new ArrayList<Element>(qL);
		for (int i=0; i<queriesN.getLength(); i++) {
			Node n = queriesN.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE) {
				queries.add((Element)n);
			}
		}
		
		int i = 0;
		while (headersN != null && i < headersN.getLength()) { // emulation header queries are used in all sections, if section pertains to same document 
			Node n = headersN.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE) 
				queries.add((Element)n);
			i++;
		}
		
		return queries;
	}
	
	/**
	 * Acts on the first element whose response attribute equals responseName ignoring case, e.g. a
	 * row showing vol matches an element with response Vol; later matches are left untouched.
	 * Active is stored by removing the attribute and inactive by writing false, which getView
	 * shows as checked and unchecked.
	 */
	void setResponseActive(String responseName, boolean active) {
		// Returns before elements is read when no listener is set, which also covers calls made
		// before bind.
		if (listener == null) return;
		Iterator<Element> iter = this.elements.iterator();
		while (iter.hasNext()) {
			Element sl = iter.next();
			if (!sl.getAttribute("response").equalsIgnoreCase(responseName)) continue;
			if (active) sl.removeAttribute("active");
			else sl.setAttribute("active", "false");
			listener.onItemSelected(sl, false);
			return;
		}
	}

}
