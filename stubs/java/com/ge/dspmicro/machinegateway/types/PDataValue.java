// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

/**
 * One value read by the gateway from a machine node.
 */
public class PDataValue {
	private String nodeName;
	private String address;
	private String category;
	private PEnvelope value;
	private PQuality quality;
	private PTimestamp timestamp;

	public String getNodeName() {
		return this.nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the same envelope as {@link #getValue()}
	 */
	public PEnvelope getEnvelope() {
		return this.value;
	}

	public PEnvelope getValue() {
		return this.value;
	}

	public void setValue(PEnvelope value) {
		this.value = value;
	}

	public PQuality getQuality() {
		return this.quality;
	}

	public void setQuality(PQuality quality) {
		this.quality = quality;
	}

	public PTimestamp getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(PTimestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return this.nodeName + "=" + this.value;
	}
}
