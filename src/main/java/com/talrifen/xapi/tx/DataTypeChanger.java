/*
 * Maps a dataset's column to an int type code, taking a caller-supplied default.
 */
package com.talrifen.xapi.tx;

public interface DataTypeChanger {

	public int getDataType(String dataSetName, String columnName, int defaultType);
}
