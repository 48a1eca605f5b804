package ru.belrorex.vpn;

public final class RecordMethods {
  /**
   * Combines three long hashes as (h0*31 + h1)*31 + h2, with int overflow wrapping.
   */
  public static int hashCode(long first, long second, long third) {
    return (((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third) ;
  }

  /**
   * Builds "Name[a=x, b=y]" from a ";"-separated field list. values needs one entry per field; an
   * empty list gives "Name[]".
   */
  public static String toString(Object[] values, Class<?> recordClass, String fieldNames) {
    String[] fields = fieldNames.length() != 0 ? fieldNames.split(";") : new String[0];

    StringBuilder sb = new StringBuilder(recordClass.getSimpleName());
    sb.append("[");
    for (int i=0; i < fields.length; i++) {
      sb.append(fields[i]);
      sb.append("=");
      sb.append(values[i]);
      sb.append(i == fields.length - 1 ? "": ", ");
    }
    sb.append("]");
    return sb.toString();
  }
}
