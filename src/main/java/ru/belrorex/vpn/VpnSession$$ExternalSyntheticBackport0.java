package ru.belrorex.vpn;

public final class VpnSession$$ExternalSyntheticBackport0 {
  /**
   * Combines three long hashes as (h0*31 + h1)*31 + h2, with int overflow wrapping.
   */
  public static int m(long val0, long val1, long val2) {
    return (((Long.hashCode(val0) * 31) + Long.hashCode(val1)) * 31) + Long.hashCode(val2) ;
  }

  /**
   * Builds "Name[a=x, b=y]" from a ";"-separated field list. objs needs one entry per field; an
   * empty list gives "Name[]".
   */
  public static String m(Object[] objs, Class<?> caller, String methodSign) {
    String[] fields = methodSign.length() != 0 ? methodSign.split(";") : new String[0];

    StringBuilder sb = new StringBuilder(caller.getSimpleName());
    sb.append("[");
    for (int i=0; i < fields.length; i++) {
      sb.append(fields[i]);
      sb.append("=");
      sb.append(objs[i]);
      sb.append(i == fields.length - 1 ? "": ", ");
    }
    sb.append("]");
    return sb.toString();
  }
}
