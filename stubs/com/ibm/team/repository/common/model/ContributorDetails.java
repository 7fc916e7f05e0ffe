// Stand-in for the team repository server's contributor details item (the server cannot be had here).
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorDetails;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extensions are kept as key to value, with the value's type tag beside it.
 */
public class ContributorDetails extends Item implements IContributorDetails {

    private static final String BIG_DECIMAL = "bigDecimal", BOOLEAN = "boolean", INT = "int", LARGE = "largeString", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            LONG = "long", MEDIUM = "mediumString", SMALL = "string", TIMESTAMP = "timestamp"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private IContent photo;
    private Map<String, Object[]> extensions = new LinkedHashMap<String, Object[]>();

    public ContributorDetails() {
        super(IContributorDetails.ITEM_TYPE);
    }

    @Override
    protected void copyFields() {
        extensions = new LinkedHashMap<String, Object[]>(extensions);
    }

    private boolean isSet(String key, String type) {
        Object[] entry = extensions.get(key);
        return entry != null && entry[0].equals(type);
    }

    private Object get(String key, String type) {
        return isSet(key, type) ? extensions.get(key)[1] : null;
    }

    private void set(String key, String type, Object value) {
        extensions.put(key, new Object[] {type, value});
    }

    public IContent getPhoto() {
        return photo;
    }

    public void setPhoto(IContent photo) {
        this.photo = photo;
    }

    public Set<String> getExtensionKeys() {
        return extensions.keySet();
    }

    public boolean isBigDecimalExtensionSet(String key) { return isSet(key, BIG_DECIMAL); }
    public BigDecimal getBigDecimalExtension(String key) { return (BigDecimal) get(key, BIG_DECIMAL); }
    public void setBigDecimalExtension(String key, BigDecimal value) { set(key, BIG_DECIMAL, value); }

    public boolean isBooleanExtensionSet(String key) { return isSet(key, BOOLEAN); }
    public boolean getBooleanExtension(String key) { return Boolean.TRUE.equals(get(key, BOOLEAN)); }
    public void setBooleanExtension(String key, boolean value) { set(key, BOOLEAN, value); }

    public boolean isIntExtensionSet(String key) { return isSet(key, INT); }
    public int getIntExtension(String key) { return isSet(key, INT) ? (Integer) get(key, INT) : 0; }
    public void setIntExtension(String key, int value) { set(key, INT, value); }

    public boolean isLargeStringExtensionSet(String key) { return isSet(key, LARGE); }
    public String getLargeStringExtension(String key) { return (String) get(key, LARGE); }
    public void setLargeStringExtension(String key, String value) { set(key, LARGE, value); }

    public boolean isLongExtensionSet(String key) { return isSet(key, LONG); }
    public long getLongExtension(String key) { return isSet(key, LONG) ? (Long) get(key, LONG) : 0L; }
    public void setLongExtension(String key, long value) { set(key, LONG, value); }

    public boolean isMediumStringExtensionSet(String key) { return isSet(key, MEDIUM); }
    public String getMediumStringExtension(String key) { return (String) get(key, MEDIUM); }
    public void setMediumStringExtension(String key, String value) { set(key, MEDIUM, value); }

    public boolean isStringExtensionSet(String key) { return isSet(key, SMALL); }
    public String getStringExtension(String key) { return (String) get(key, SMALL); }
    public void setStringExtension(String key, String value) { set(key, SMALL, value); }

    public boolean isTimestampExtensionSet(String key) { return isSet(key, TIMESTAMP); }
    public Timestamp getTimestampExtension(String key) { return (Timestamp) get(key, TIMESTAMP); }
    public void setTimestampExtension(String key, Timestamp value) { set(key, TIMESTAMP, value); }
}
