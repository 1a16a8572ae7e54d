// Stand-in for the report-center search-index helper: turns a field number into an index field name.
package kd.hr.hrptmc.business.center.servicehelper;

public class ReportEsServiceHelper {

    /**
     * Every character other than an ASCII letter, digit or '_' becomes '_': "org.name" gives
     * "org_name", "org.nameιindex" gives "org_name_index".
     */
    public static String replaceSpecChar(String fieldNumber) {
        if (fieldNumber == null) {
            return null;
        }
        StringBuilder name = new StringBuilder(fieldNumber.length());
        for (int i = 0; i < fieldNumber.length(); i++) {
            char c = fieldNumber.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            name.append(plain ? c : '_');
        }
        return name.toString();
    }
}
