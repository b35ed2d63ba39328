// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

/**
 * Quality of a data value.
 */
public class PQuality {
	public enum QualityEnum {
		GOOD, BAD, UNCERTAIN, NOT_SUPPORTED
	}

	private QualityEnum qualityEnum;

	public QualityEnum getQualityEnum() {
		return this.qualityEnum;
	}

	public void setQualityEnum(QualityEnum qualityEnum) {
		this.qualityEnum = qualityEnum;
	}
}
