/*
 * Converts a RecordSet to and from its class-object form. toClassObject builds the serverInfo map
 * from the column names and rows. toRecordSet reads that map back through asList, which accepts
 * either lists or arrays.
 */
package com.quanoria.uv.amf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A remoting record set: column names and rows. On the wire it is the class object "RecordSet"
 * whose "serverInfo" holds columnNames and initialData.
 */
public class RecordSet
{
  public final List<String> columnNames = new ArrayList<String>();
  public final List<List<Object>> rows = new ArrayList<List<Object>>();

  public RecordSet()
  {
  }

  public static ClassObject toClassObject(final RecordSet recordSet)
  {
    final Map<String, Object> serverInfo = new LinkedHashMap<String, Object>();
    // totalCount is the row count, and cursor and version are always 1.
    serverInfo.put("totalCount", Integer.valueOf(recordSet.rows.size()));
    serverInfo.put("cursor", Integer.valueOf(1));
    serverInfo.put("version", Integer.valueOf(1));
    // Both outer lists are copied, but each row list is still shared with the record set.
    serverInfo.put("columnNames", new ArrayList<Object>(recordSet.columnNames));
    serverInfo.put("initialData", new ArrayList<Object>(recordSet.rows));
    final ClassObject result = new ClassObject("RecordSet");
    result.propertyValues.put("serverInfo", serverInfo);
    return result;
  }

  /**
   * Appends to the given record set and returns it. A missing or non-map serverInfo leaves the
   * record set unchanged.
   */
  public static RecordSet toRecordSet(final RecordSet recordSet, final Map<String, Object> properties)
  {
    final Object serverInfo = properties.get("serverInfo");
    if (serverInfo instanceof Map)
    {
      final Map<?, ?> info = (Map<?, ?>) serverInfo;
      for (final Object name : asList(info.get("columnNames")))
        recordSet.columnNames.add(String.valueOf(name));
      for (final Object row : asList(info.get("initialData")))
        recordSet.rows.add(new ArrayList<Object>(asList(row)));
    }
    return recordSet;
  }

  private static List<?> asList(final Object value)
  {
    if (value instanceof List) return (List<?>) value;
    if (value instanceof Object[]) return Arrays.asList((Object[]) value);
    // Null or any other value gives an empty list, so absent column names or rows add nothing.
    return new ArrayList<Object>();
  }
}
