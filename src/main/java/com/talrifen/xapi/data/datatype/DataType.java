package com.talrifen.xapi.data.datatype;

/**
 * A data type of a variable or a column.
 */
public interface DataType
{
}
