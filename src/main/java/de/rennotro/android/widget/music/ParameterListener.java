package de.rennotro.android.widget.music;

/**
 * OnParameterListener, receiving routed MIDI messages.
 */
public interface ParameterListener {

	/**
	 * @param param Index of parameter
	 * @param value Value as mapped by min/max values
	 * @param min Minimum value of parameter range
	 * @param max Maximum value of parameter range
	 */
	public void setParameter(int param, float value, float min, float max);
	
	/**
	 * @param channel Channel of incoming MIDI CC message
	 * @param control Control number of CC
	 * @param value Value of CC
	 */
	public void setControl(int channel, int control, int value);
	
	/**
	 * @param channel Channel of incoming program change
	 * @param program Program number of PC
	 */
	public void setProgram(int channel, int program);
	
	/**
	 * @param channel Channel of incoming note message
	 * @param pitch Note value
	 * @param velocity Velocity value
	 */
	public void setNote(int channel, int pitch, int velocity);

}
