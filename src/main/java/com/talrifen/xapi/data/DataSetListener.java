package com.talrifen.xapi.data;

import java.util.EventListener;

/**
 * Receives the events of a DataSet.
 *
 * @see DataSet#addDataSetListener(DataSetListener)
 */
public interface DataSetListener extends EventListener
{
	void structureChanged(DataSetEvent event);

	void dataUpdated(DataSetEvent event);

	void rowInserted(DataSetEvent event);

	void rowRemoved(DataSetEvent event);
}
