// Stand-in for the team repository server's contributor details item (the server cannot be had here).
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ItemType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

/**
 * A contributor's photo and typed extensions; each extension key holds a value of one type.
 */
public interface IContributorDetails extends IItem {

    IItemType ITEM_TYPE = new ItemType("ContributorDetails", "com.ibm.team.repository", ContributorDetails::new); //$NON-NLS-1$ //$NON-NLS-2$

    IContent getPhoto();

    void setPhoto(IContent photo);

    Set<String> getExtensionKeys();

    boolean isBigDecimalExtensionSet(String key);
    BigDecimal getBigDecimalExtension(String key);
    void setBigDecimalExtension(String key, BigDecimal value);

    boolean isBooleanExtensionSet(String key);
    boolean getBooleanExtension(String key);
    void setBooleanExtension(String key, boolean value);

    boolean isIntExtensionSet(String key);
    int getIntExtension(String key);
    void setIntExtension(String key, int value);

    boolean isLargeStringExtensionSet(String key);
    String getLargeStringExtension(String key);
    void setLargeStringExtension(String key, String value);

    boolean isLongExtensionSet(String key);
    long getLongExtension(String key);
    void setLongExtension(String key, long value);

    boolean isMediumStringExtensionSet(String key);
    String getMediumStringExtension(String key);
    void setMediumStringExtension(String key, String value);

    boolean isStringExtensionSet(String key);
    String getStringExtension(String key);
    void setStringExtension(String key, String value);

    boolean isTimestampExtensionSet(String key);
    Timestamp getTimestampExtension(String key);
    void setTimestampExtension(String key, Timestamp value);
}
