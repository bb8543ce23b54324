/*
 * Holds one service's settings; the int constructor fills them from MidiSupport lookups keyed on
 * the service id, and logFields prints most of them at level 2.
 */
package de.rennotro.nmj;

class ServiceRecord {
	ServiceRecord() {
	}

	void logFields() {
		Logger.log(2,"ServiceRecord id " + serviceId);
		Logger.log(2,"name " + name);
		Logger.log(2,"mode " + mode);
		Logger.log(2,"ip " + ip);
		Logger.log(2,"port " + port);
		Logger.log(2,"local port " + localPort);
	}

	/**
	 * Each field is read by this id; the no-argument constructor leaves all of them at Java
	 * defaults.
	 */
	ServiceRecord(int serviceId) {
		this.serviceId = serviceId;
		this.name = MidiSupport.getName(this.serviceId);
		this.ip = MidiSupport.getIp(this.serviceId);
		this.mode = MidiSupport.getMode(this.serviceId);
		this.port = MidiSupport.getPort(this.serviceId);
		this.localPort = MidiSupport.getLocalPort(this.serviceId);
		this.type = MidiSupport.getType(this.serviceId);
		this.status = MidiSupport.getStatus(this.serviceId);
		this.timeout = MidiSupport.getTimeout(this.serviceId);
		// localClientName is fetched only when mode is 1 and an ip exists, otherwise it stays
		// null.
		if(this.mode == 1 && this.ip != null) {
			localClientName = MidiSupport.getProperty(this.serviceId, "localClientName", null);
		}
	}

	public int serviceId;
	String name;
	String ip;
	String localClientName;
	int type;
	int mode;
	int port;
	int localPort;
	int status;
	int timeout;
}
